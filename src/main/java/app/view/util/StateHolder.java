package app.view.util;

import com.otaliastudios.zoom.ZoomLayout;

/**
 * Holds a single ZoomPager reference.
 */
public final class StateHolder {
    public final ZoomLayout state;

    public StateHolder(ZoomLayout zoomPager) {
        this.state = zoomPager;
    }
}
