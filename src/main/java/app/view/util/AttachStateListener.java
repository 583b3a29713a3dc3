/*
 * Attach listener whose action depends on type. For 0 it adds the target FileType's layoutListener
 * to the view's tree observer on attach and removes it on detach, so the pair repeats across
 * reattaches. For 1 the target is cast to e_2, and for any other value it is cast to r. In those
 * cases attach does nothing, and detach removes the target's stored global layout listener and
 * then unregisters this listener, so it acts once.
 */
package app.view.util;

import android.view.View;
import android.view.ViewTreeObserver;

import f.e_2;
import f.r;
import kotlin.jvm.internal.Intrinsics;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final Object target;
    public final int type;

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (this.type) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                view.getViewTreeObserver().removeOnGlobalLayoutListener(((FileType) this.target).layoutListener);
                return;
            case 1:
                e_2 popup = (e_2) this.target;
                ViewTreeObserver viewTreeObserver = popup.A;
                if (viewTreeObserver != null) {
                    // The stored observer is swapped for the view's current one when it is no
                    // longer alive, since calling remove on a dead ViewTreeObserver throws
                    // IllegalStateException.
                    if (!viewTreeObserver.isAlive()) {
                        popup.A = view.getViewTreeObserver();
                    }
                    popup.A.removeGlobalOnLayoutListener(popup.l);
                }
                view.removeOnAttachStateChangeListener(this);
                return;
            default:
                r menuPopup = (r) this.target;
                ViewTreeObserver viewTreeObserver2 = menuPopup.r;
                if (viewTreeObserver2 != null) {
                    if (!viewTreeObserver2.isAlive()) {
                        menuPopup.r = view.getViewTreeObserver();
                    }
                    menuPopup.r.removeGlobalOnLayoutListener(menuPopup.l);
                }
                view.removeOnAttachStateChangeListener(this);
                return;
        }
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (this.type) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                view.getViewTreeObserver().addOnGlobalLayoutListener(((FileType) this.target).layoutListener);
                return;
            default:
                return;
        }
    }

    public AttachStateListener(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }
}
