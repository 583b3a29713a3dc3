/*
 * Holds requests in an ArrayList and calls every registered RequestListener after a single add, or
 * after a remove that found its element. The public listeners list is the registry callers join.
 * Only these three methods notify; addAll, clear and removal by index come straight from
 * ArrayList.
 */
package app.storage;

import com.alsator.template.valueObjects.RequestBase;

import java.util.ArrayList;

/**
 * Observable list of requests: its listeners hear each add and remove at once.
 */
public final class RequestCollection extends ArrayList<RequestBase> {
    public final ArrayList<RequestListener> listeners = new ArrayList<>();

    public RequestCollection(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public final boolean add(RequestBase request) {
        boolean added = super.add(request);
        // Iterates a snapshot, so a listener may add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (RequestListener listener : new ArrayList<>(listeners)) {
            listener.onRequestAdded(this, request);
        }
        return added;
    }

    @Override
    public final void add(int index, RequestBase request) {
        super.add(index, request);
        for (RequestListener listener : new ArrayList<>(listeners)) {
            listener.onRequestAdded(this, request);
        }
    }

    @Override
    public final boolean remove(Object request) {
        boolean removed = super.remove(request);
        // Removing an absent object changes nothing and tells no listener.
        if (removed) {
            for (RequestListener listener : new ArrayList<>(listeners)) {
                listener.onRequestRemoved(this, request);
            }
        }
        return removed;
    }
}
