/*
 * Vertical scroll view that passes itself to its listener on every scroll change and runs a
 * TaskRunnable on the main thread once scrolling has paused for 250 ms.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;

import app.sync.TaskRunnable;

public final class ObservableScrollView extends ScrollView {
    public Handler handler;
    public ScrollViewListener listener;

    public ObservableScrollView(Context context) { super(context); }

    public final ScrollViewListener getListener() {
        return listener;
    }

    public final void setListener(ScrollViewListener l) {
        this.listener = l;
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(this);
        }
        Handler h = handler;
        if (h != null) {
            // Each scroll cancels the task queued by the previous one before posting a fresh 250
            // ms delay.
            h.removeCallbacksAndMessages(null);
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new TaskRunnable(7, this), 250L);
    }
}
