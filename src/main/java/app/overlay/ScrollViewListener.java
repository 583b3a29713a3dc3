/*
 * Callback receiving the ObservableScrollView whose scroll position changed.
 */
package app.overlay;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView view);

}
