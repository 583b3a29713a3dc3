package app.storage;

import container.Container;

/**
 * Listener of a ContainerStack: told after an element is pushed and after one is popped.
 */
public interface NavigationListener {
    /**
     * This is called after add, so peek() already returns the new element.
     */
    void onStackElementAdded(ContainerStack stack, Container element);

    void onStackElementRemoved(ContainerStack stack, Container element);
}
