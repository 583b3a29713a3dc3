package app.storage;

/**
 * Listener of a RequestCollection: told after a request is added and after one is removed.
 */
public interface RequestListener {
    void dispatchBeforeRequest(RequestCollection collection, Object request);

    void dispatchAfterRequest(RequestCollection collection, Object request);
}
