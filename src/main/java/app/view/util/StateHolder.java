package app.view.util;

/**
 * Holds a single ZoomPager reference.
 */
public final class StateHolder {
    public final ZoomPager state;

    public StateHolder(ZoomPager zoomPager) {
        this.state = zoomPager;
    }
}
