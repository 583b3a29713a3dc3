/*
 * Layout callback whose action depends on type. Type 0 is set by the FileType constructor and
 * feeds the container's size into that FileType's AnimationState. The k_2 constructor accepts any
 * type, but 1 casts the target to e_2 and any other value casts it to r, so the target must be of
 * that class or a ClassCastException follows. In both of those branches, when d() is true and the
 * w field is false, a null or hidden view field leads to j(); otherwise f() runs.
 */
package app.view.util;

import android.view.View;
import android.view.ViewTreeObserver;

import app.animation.AnimationState;
import f.d_2;
import f.e_2;
import f.k_2;
import f.r;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int type;
    public final Object target;

    public GlobalLayoutListener(FileType fileType) {
        this.type = 0;
        Intrinsics.checkNotNullParameter(fileType, "this$0");
        this.target = fileType;
    }

    @Override
    public final void onGlobalLayout() {
        switch (this.type) {
            case 0:
                FileType fileType = (FileType) this.target;
                View view = fileType.container;
                if (view != null) {
                    float width = (float) view.getWidth();
                    View view2 = fileType.container;
                    if (view2 != null) {
                        float height = (float) view2.getHeight();
                        AnimationState animationState = fileType.animationState;
                        animationState.getClass();
                        // Only a positive size that differs from the stored one is applied. A
                        // first layout at 1080×1920 against a stored 0×0 stores the size and
                        // reapplies the current state, a repeat at 1080×1920 does nothing, and a
                        // zero-width pass is ignored.
                        if (!(width <= 0.0f) && !(height <= 0.0f) && (width != animationState.containerWidth || height != animationState.containerHeight)) {
                            animationState.containerWidth = width;
                            animationState.containerHeight = height;
                            animationState.applyState(animationState.getState(), false);
                            return;
                        }
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("container");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("container");
                throw null;
            case 1:
                e_2 popup = (e_2) this.target;
                if (popup.d()) {
                    ArrayList arrayList = popup.k;
                    // Only the first entry's w field is tested, and an empty list does nothing.
                    if (arrayList.size() > 0 && !((d_2) arrayList.get(0)).a.w) {
                        View view3 = popup.r;
                        if (view3 == null || !view3.isShown()) {
                            popup.j();
                            return;
                        }
                        for (d_2 menuInfo : (ArrayList<d_2>) arrayList) {
                            menuInfo.a.f();
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                r menuPopup = (r) this.target;
                if (menuPopup.d() && !menuPopup.k.w) {
                    View view4 = menuPopup.p;
                    if (view4 == null || !view4.isShown()) {
                        menuPopup.j();
                        return;
                    } else {
                        menuPopup.k.f();
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    public GlobalLayoutListener(k_2 popup, int i) {
        this.type = i;
        this.target = popup;
    }
}
