package app.overlay;

import android.net.Uri;

/**
 * Called when a link in a LabelView is tapped.
 */
public interface LinkClickListener {
    /**
     * The label is passed as well, so one listener can serve several labels.
     */
    void onLinkClicked(LabelView label, Uri uri);

}
