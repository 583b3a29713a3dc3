package app.overlay;

import android.net.Uri;

/**
 * Called when an image has been loaded for a LabelView.
 */
public interface LinkClickListener {
    void onLinkClicked(LabelView label, Uri uri);

}
