package app.overlay;

import android.net.Uri;

/**
 * Called when an image has been loaded for a LabelView2.
 */
public interface ImageLoadListener {
    void onImageLoaded(LabelView2 labelView2, Uri uri);

}
