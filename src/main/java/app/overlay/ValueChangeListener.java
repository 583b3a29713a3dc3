/*
 * Callback reporting a TextField together with its new text.
 */
package app.overlay;

public interface ValueChangeListener {
    void onValueChanged(TextField textField, String text);

}
