package app.sync;

import android.content.Context;
import android.content.DialogInterface;

import com.alsator.template.valueObjects.ContainerLocationBase;

import app.core.SettingKey;
import app.overlay.FormEventListener;
import app.template.ViewMode;

/**
 * One listener class serves two dialogs; kind picks the meaning of owner and payload, and a wrong
 * pairing fails with a ClassCastException.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object owner;
    public final Object payload;

    public DialogClickListener2(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind)
        {
            case 0://(ContainerSelectActivity2 this$0, ContainerLocationBase location)
            {
                ContainerSelectActivity2 this$0 = (ContainerSelectActivity2) owner;
                ContainerLocationBase location = (ContainerLocationBase) payload;

                w2.d_2.e(this$0, "this$0");
                w2.d_2.e(location, "$location");

                // The chosen location's node id is saved before refresh so the refreshed screen
                // can read it back.
                this$0.storeSetting(SettingKey.LocationsLast, location.nodeId);
                this$0.refresh();
            }
            break;
            // Any kind other than 0 is the image source dialog.
            default://(Context context, FormEventListener listener)
            {
                Context context = (Context) owner;
                FormEventListener listener = (FormEventListener) payload;
                w2.d_2.e(context, "$context");
                w2.d_2.e(listener, "$listener");
                app.overlay.ImagePicker picker = app.overlay.ImagePicker.INSTANCE;

                // Item order is camera, photo library, then cancel. Any other index does nothing
                // and leaves the listener without a result.
                switch(which) {
                    case 0:
                        picker.launchSource(context, ViewMode.Camera, listener);
                        break;
                    case 1:
                        picker.launchSource(context, ViewMode.PhotoLibrary, listener);
                        break;
                    case 2:
                        listener.onResult(false);
                        break;
                }
            }
            break;
        }
    }
}
