package app.overlay;

import android.view.View;

/**
 * Helpers for the views' property animations.
 */
public final class ViewAnimations {
    private ViewAnimations() {
    }

    /** Stops a running fade or move of the view where it is. */
    public static void cancel(View view) {
        // A null view is ignored, so callers need not check first.
        if (view != null) {
            view.animate().cancel();
        }
    }
}
