/*
 * Infers soft keyboard show and hide from global layout passes by comparing the window's visible
 * display frame height with the height seen on the previous pass, and reports the keyboard offset
 * to a TabNavigationView. pendingOffset holds the offset last reported as shown, so a nonzero
 * value is reported as hidden before any new show check.
 */
package app.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public int lastHeight;
    public int pendingOffset;
    public final View rootView;
    public final TabNavigationView listener;
    public final Rect visibleFrame;

    public KeyboardHeightListener(View rootView, TabNavigationView listener) {
        this.rootView = rootView;
        this.listener = listener;
        this.visibleFrame = new Rect();
    }

    @Override
    public final void onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int visibleHeight = visibleFrame.height();
        if (lastHeight != visibleHeight) {
            if (pendingOffset != 0) {
                listener.onKeyboardHidden(pendingOffset);
                lastHeight += pendingOffset;
                pendingOffset = 0;
            }
            // the visible area shrank by more than 150 px
            if (lastHeight > visibleHeight + 150) {
                // Example: a root height of 2000 and a frame bottom of 1200 report an offset of
                // 800.
                pendingOffset = rootView.getHeight() - visibleFrame.bottom;
                listener.onKeyboardShown(pendingOffset);
            }
        }
        lastHeight = visibleHeight;
    }
}
