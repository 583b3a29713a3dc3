package app.overlay;

/**
 * Sets whether one item or many can be selected.
 */
public enum SelectionMode {
    Single,
    Multi,
}
