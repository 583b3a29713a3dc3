package app.overlay;

/**
 * Whether a text field holds one line or several.
 */
public enum LineMode {
    Single,
    /**
     * TextField gives Multi a multi-line input of two to five lines.
     */
    Multi,
}
