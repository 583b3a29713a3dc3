package app.storage;

/**
 * Marks which handler shows the busy overlay (AppState.state).
 */
public final class BusyState {
    public final Object owner;

    public BusyState(Object owner) {
        // The owner is stored exactly as passed, including null.
        this.owner = owner;
    }
}
