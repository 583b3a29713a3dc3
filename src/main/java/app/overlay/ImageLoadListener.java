package app.overlay;

import android.net.Uri;

/**
 * Called when an image has been loaded for a LabelView.
 */
public interface ImageLoadListener {
    void onImageLoaded(LabelView label, Uri uri);

}
