/*
 * Horizontal scroll view that asks its listener to update tile visibility on every scroll change
 * and runs a TaskRunnable on the main thread 250 ms after scrolling stops.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.HorizontalScrollView;

import app.sync.TaskRunnable;

public final class ObservableHorizontalScrollView extends HorizontalScrollView {
    public Handler handler;
    public HorizontalScrollListener listener;

    public ObservableHorizontalScrollView(Context context) { super(context); }

    public final HorizontalScrollListener getListener() {
        return listener;
    }

    public final void setListener(HorizontalScrollListener l) {
        this.listener = l;
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.updateTileVisibility();
        }
        Handler h = handler;
        if (h != null) {
            // Dropping the previous handler's pending task debounces the callback: scrolls 100 ms
            // apart keep pushing it back, so it fires once after the last.
            h.removeCallbacksAndMessages(null);
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new TaskRunnable(6, this), 250L);
    }
}
