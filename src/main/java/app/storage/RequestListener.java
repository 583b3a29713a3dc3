package app.storage;

/**
 * Listener of a RequestCollection: told after a request is added and after one is removed.
 */
public interface RequestListener {
    void onRequestAdded(RequestCollection collection, Object request);

    /**
     * request is an Object because remove(Object) accepts any value.
     */
    void onRequestRemoved(RequestCollection collection, Object request);
}
