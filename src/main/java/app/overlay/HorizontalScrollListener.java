package app.overlay;

import android.view.View;

/**
 * A click listener that also follows the scrolling of an ObservableHorizontalScrollView.
 */
public interface HorizontalScrollListener extends View.OnClickListener {
    /** Called on each scroll step, so the listener can show or hide what came into view. */
    void updateTileVisibility();
}
