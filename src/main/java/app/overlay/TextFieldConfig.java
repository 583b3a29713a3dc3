package app.overlay;

import android.view.ViewGroup;

import app.theme.KeyboardType;

/**
 * Text field options. The field adds itself to container at marginLeft/marginTop (below its title
 * when there is one); fullWidth makes it span the container, else it keeps marginLeft free on
 * both sides. mode Multi allows several lines.
 */
public final class TextFieldConfig {
    public ViewGroup container;
    public String placeholder;
    public String title;
    public String text;
    public KeyboardType keyboardType;
    public LineMode mode;
    public ValueChangeListener listener;
    public boolean enabled;
    public boolean fullWidth;
    public Integer marginLeft;
    public Integer marginTop;
    public Integer marginBottom;

    /**
     * Defaults give an enabled, single-line field with the Text keyboard. The fields left unset
     * here are null, and the booleans are false.
     */
    public TextFieldConfig() {
        this.keyboardType = KeyboardType.Text;
        this.mode = LineMode.Single;
        this.enabled = true;
    }
}
