/*
 * Shows a video container as a single FilePreviewView that fills the row width, replacing the
 * row's hidden view box. onContainerSet copies the video's file, playback flags and sharing flag
 * onto the preview. It then sizes the height from the file's aspect ratio and starts loading.
 */
package app.template;

import android.content.Context;
import android.view.View;

import app.overlay.FilePreviewView;
import app.overlay.FrameParams;
import app.project.PropertyNode;
import com.alsator.template.valueObjects.ContainerFile;
import com.alsator.template.valueObjects.ContainerVideo;
import container.Container;
import app.theme.Icons;

import java.util.List;

public final class VideoItemView extends SeparatedListRow {
  public FilePreviewView fileView;

  @Override
  public final List getChildViews() {
    List childViews = super.getChildViews();
    // The file view joins the child list because setupViews adds it to the row itself, not to the
    // view box.
    return kotlin.collections.CollectionsKt.plus(childViews, this.fileView);
  }

  @Override
  public final void onContainerSet(Container container) {
    // Reloading happens before the type check, so a container that is not a video leaves the view
    // in its reloaded state.
    this.fileView.reload();
    ContainerVideo containerVideo = null;
    Container current = getContainer();
    if (current instanceof ContainerVideo) {
      containerVideo = (ContainerVideo) current;
    }
    if (containerVideo == null) {
      return;
    }
    PropertyNode propertyNode = containerVideo.file;
    if (propertyNode != null) {
      // This writes the container's title onto the file node itself.
      propertyNode.setTitle(containerVideo.title);
    }
    this.fileView.setFile(containerVideo.file);
    this.fileView.setLooped(containerVideo.looped);
    this.fileView.setAutoPlay(containerVideo.autoplay);
    this.fileView.setShareable(containerVideo.shareable);
    // The frame spans the row width. Its height stays 0 unless the file reports a positive width
    // and a height.
    FrameParams frameParams = new FrameParams(0, 0, getBounds().width, 0);
    ContainerFile containerFile = containerVideo.file;
    Integer width;
    int fileWidth;
    if (containerFile != null && (width = containerFile.width) != null) {
      fileWidth = width;
    } else {
      fileWidth = 0;
    }
    // Scale the height to the file's aspect ratio when its size is known.
    if (fileWidth > 0) {
      ContainerFile sizedFile = containerVideo.file;
      if ((sizedFile != null ? sizedFile.height : null) != null) {
        // For example, a 360-wide row and a 1920 by 1080 file give a scale of 0.1875 and a height
        // of 202 after truncation. The width check above prevents division by zero.
        float scale = (float) frameParams.width / sizedFile.width.intValue();
        frameParams.height = (int) (scale * sizedFile.height.intValue());
      }
    }
    this.fileView.setFrame(frameParams);
    this.fileView.setVisibility(View.VISIBLE);
    this.fileView.load();
  }

  @Override
  public final void setupViews() {
    super.setupViews();
    // The base view box is hidden, so this row shows only the file view, which is added straight
    // to the row.
    get_viewBox().setVisibility(View.GONE);
    this.fileView = new FilePreviewView(getContext(), getBounds(), Icons.Unknown);
    addView(this.fileView);
  }

  public VideoItemView(Context context) {
    super(context);
  }
}
