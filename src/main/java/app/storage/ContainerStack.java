package app.storage;

import container.Container;

import java.util.ArrayList;

/**
 * Navigation stack of screens; index 0 is the root, the last element is on top. Listeners hear
 * every push and pop.
 */
public final class ContainerStack extends ArrayList<Container> {
    public final ArrayList<NavigationListener> listeners = new ArrayList<>();

    public final void push(Container element) {
        add(element);
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (NavigationListener listener : new ArrayList<>(listeners)) {
            listener.onStackElementAdded(this, element);
        }
    }

    /**
     * Returns the removed top, or null on an empty stack.
     */
    public final Container pop() {
        if (isEmpty()) {
            return null;
        }
        // Listeners are told after the removal, so size() and peek() already leave the element
        // out.
        Container element = remove(size() - 1);
        for (NavigationListener listener : new ArrayList<>(listeners)) {
            listener.onStackElementRemoved(this, element);
        }
        return element;
    }

    /**
     * Returns the top, or null on an empty stack.
     */
    public final Container peek() {
        return isEmpty() ? null : get(size() - 1);
    }
}
