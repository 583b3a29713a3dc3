package app.overlay;

import android.content.DialogInterface;

/**
 * Cancelling the picker dialog gives the listener no file.
 */
public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final ImagePickerListener listener;

    public CancelHandler(ImagePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Neither attachFile nor removeFile is called, so the listener's current file stays as it was.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
