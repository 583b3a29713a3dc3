/*
 * Handles a dialog click, with kind choosing how owner and payload are cast. With kind 0, the
 * tapped index is ignored: the chosen location's node id is saved as the last location, and then
 * the controller is notified. Any other kind treats the click as an image-source choice: it
 * launches the camera or the photo library for the listener, or removes the current file.
 */
package app.sync;

import android.content.Context;
import android.content.DialogInterface;

import com.alsator.template.valueObjects.ContainerLocationBase;

import app.core.SettingKey;
import app.overlay.ImagePickerListener;
import app.overlay.ImageSource;

import kotlin.jvm.internal.Intrinsics;

public final class PayloadDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object owner;
    public final Object payload;

    public PayloadDialogClickListener(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind)
        {
            case 0://(LocationBeaconController controller, ContainerLocationBase location)
            {
                LocationBeaconController controller = (LocationBeaconController) owner;
                ContainerLocationBase location = (ContainerLocationBase) payload;

                // These checks throw when owner or payload is null, before any setting is written.
                Intrinsics.checkNotNullParameter(controller, "this$0");
                Intrinsics.checkNotNullParameter(location, "$location");

                // The setting is written before notifyLastLocation is called.
                controller.saveSetting(SettingKey.LocationsLast, location.nodeId);
                controller.notifyLastLocation();
            }
            break;
            // Covers every kind other than 0, so an unexpected kind is cast as a context and a
            // listener.
            default://(Context context, ImagePickerListener listener)
            {
                Context context = (Context) owner;
                ImagePickerListener listener = (ImagePickerListener) payload;
                Intrinsics.checkNotNullParameter(context, "$context");
                Intrinsics.checkNotNullParameter(listener, "$listener");
                app.overlay.ImagePicker picker = app.overlay.ImagePicker.INSTANCE;

                // Item order is camera, photo library, remove (when there is a photo), cancel. Any
                // other index does nothing and leaves the listener without a result.
                switch(which) {
                    case 0:
                        picker.launchSource(context, ImageSource.Camera, listener);
                        break;
                    case 1:
                        picker.launchSource(context, ImageSource.PhotoLibrary, listener);
                        break;
                    case 2:
                        // The call with false happens only when the call with true returned true.
                        if (listener.removeFile(true)) listener.removeFile(false);
                        break;
                }
            }
            break;
        }
    }
}
