package app.overlay;

/**
 * Marker for an object that follows a BaseView.
 */
public interface CustomViewListener {
}
