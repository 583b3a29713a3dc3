/*
 * Declares the callbacks a data source answers for containers: wrapping, binding, updating,
 * refreshing and removing them, handling events, and reporting its list of containers. Most take
 * an animated flag that is passed through to the implementation.
 */
package app.sync;

import container.Container;

import java.util.List;

public interface ContainerListener {
    /**
     * The result is a boxed Boolean, so an implementation may return null.
     */
    public abstract Boolean canEnable(boolean checkOnly);

    public abstract boolean handleEvent(Container container, Object payload, boolean checkOnly);

    public abstract void removeContainer(Container container);

    public abstract void updateContainer(Container container, boolean animated);

    public abstract Container wrapContainer(Container container);

    public abstract void applySupportFlag(Container container, boolean animated);

    public abstract List getContainers();

    public abstract void onContainerChanged(Container container, boolean animated);

    public abstract void onContainerRemoved(Container container);

    public abstract void bindContainer(Container container, boolean animated);

    public abstract void refreshContainer(Container container, boolean animated);
}
