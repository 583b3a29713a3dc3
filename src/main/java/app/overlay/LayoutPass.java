package app.overlay;

/**
 * Why a view lays itself out again: it was just created, its size changed, or the keyboard
 * appeared or went away.
 */
public enum LayoutPass {
    ViewCreated,
    BoundsChanged,
    /**
     * This one value covers both the keyboard appearing and going away.
     */
    KeyboardChanged,
}
