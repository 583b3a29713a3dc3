package app.storage;

/**
 * Observer of AppState; AppState calls it with the key that changed.
 */
public interface Listener {
    /**
     * Values may be null. SyncHandler's implementation ignores every call.
     */
    void onStateChanged(AppState state, String key, Object oldValue, Object newValue);
}
