package app.storage;

import com.alsator.template.valueObjects.RequestBase;

import java.util.ArrayList;

/**
 * Observable list of requests: its listeners (items) hear each add and remove at once.
 */
public final class RequestCollection extends ArrayList<RequestBase> {
    public final ArrayList<RequestListener> items = new ArrayList<>();

    public RequestCollection(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public final boolean add(RequestBase request) {
        boolean added = super.add(request);
        for (RequestListener listener : new ArrayList<>(items)) {
            listener.dispatchBeforeRequest(this, request);
        }
        return added;
    }

    @Override
    public final void add(int index, RequestBase request) {
        super.add(index, request);
        for (RequestListener listener : new ArrayList<>(items)) {
            listener.dispatchBeforeRequest(this, request);
        }
    }

    @Override
    public final boolean remove(Object request) {
        boolean removed = super.remove(request);
        if (removed) {
            for (RequestListener listener : new ArrayList<>(items)) {
                listener.dispatchAfterRequest(this, request);
            }
        }
        return removed;
    }
}
