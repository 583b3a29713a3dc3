/*
 * Stores the ZoomLayout given at construction in a final field, and the constructor never checks
 * it for null.
 */
package app.view.util;

import com.otaliastudios.zoom.ZoomLayout;

/**
 * Holds a single ZoomLayout reference.
 */
public final class StateHolder {
    public final ZoomLayout zoomLayout;

    public StateHolder(ZoomLayout zoomLayout) {
        this.zoomLayout = zoomLayout;
    }
}
