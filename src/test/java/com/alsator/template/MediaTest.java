package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.core.AppUtils;
import app.template.PhotoboothView;

import com.alsator.template.valueObjects.ContainerPhotoboothShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Jobs 12, 22, 23 and 24: media files downloaded from the server, the pictures grid, the file viewer and the photobooth. */
public class MediaTest extends OnboardedTest
{
    @Test
    public void homeImagesAreDownloadedIntoTheFilesDirectory() throws Exception
    {
        final String[] files = AppUtils.directoryFiles.list();
        assertNotNull(files);
        assertTrue(Arrays.toString(files), Arrays.stream(files).anyMatch(name -> name.endsWith(".png")));

        // A PNG scaled to its view's width ("name.png.<width>") is still written as a PNG.
        final File[] scaled = AppUtils.directoryFiles.listFiles((dir, name) -> name.matches(".*\\.png\\.\\d+"));
        assertTrue(Arrays.toString(files), scaled.length > 0);
        for (final File file : scaled)
            assertEquals(file.getName(), (byte) 0x89, Files.readAllBytes(file.toPath())[0]);
    }

    @Test
    public void pictureOpensInTheFileViewerWithAllPicturesAndIsShared()
    {
        app.tapTab(2);
        app.tap("Pictures");
        app.touch(app.all(app.overlay.FilePreviewView.class).stream().filter(preview -> preview.getWidth() > 0).findFirst().get());

        final Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        final FileViewActivity viewer = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        app.settle();
        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals(0, viewer.viewPager.getCurrentItem());

        viewer.shareButton.performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(app.activity).getNextStartedActivity().getAction());
        viewer.closeButton.performClick();
        assertTrue(viewer.isFinishing());
    }

    /** A device's back camera: Robolectric's hands the picture callback no bytes, this one a small JPEG. */
    @Implements(Camera.class)
    public static class CameraTakingPictures extends ShadowCamera
    {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            final Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.BLUE);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Test
    @Config(shadows = CameraTakingPictures.class)
    public void photoboothShotIsSharedAndPostedToTheFeed()
    {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app.activity.getApplication()).grantPermissions("android.permission.CAMERA");
        app.tap("Moments");
        // The preview's surface comes up, as a device's window does.
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(app.all(SurfaceView.class).get(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 300, 300);
        }
        app.settle();
        app.touch(app.all(PhotoboothView.class).get(0).buttonCapture);
        assertTrue(app.model().stateHolder.peek() instanceof ContainerPhotoboothShare);

        app.tap("Share");
        final Intent shared = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getExtras().get(Intent.EXTRA_STREAM).toString().endsWith("photobooth.jpg"));

        app.tap("Download");
        final int before = app.server.messages.size();
        app.send("Our booth picture");
        assertEquals(before + 1, app.server.messages.size());
        final Map<String, Object> post = app.server.messages.values().stream().reduce((first, last) -> last).get();
        assertEquals("Our booth picture", post.get("Text"));
        assertNotNull(post.get("Resource"));
    }
}
