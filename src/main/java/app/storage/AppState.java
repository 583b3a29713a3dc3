/*
 * Keeps the app's shared state objects and a list of listeners that want to hear about changes.
 * Calling setBusy stores the new value and then runs notifyListeners, which tells each listener
 * still registered that the "busy" key changed. The user, project, navigation, container stack and
 * both request collections are built once in the constructor and never replaced. Language, dialog
 * and busy can be reassigned.
 */
package app.storage;

import com.alsator.template.valueObjects.ContainerLanguage;
import com.alsator.template.valueObjects.ContainerProject;
import com.alsator.template.valueObjects.ContainerUser;
import com.alsator.template.valueObjects.DialogBase;
import com.alsator.template.valueObjects.Navigation;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class AppState {
    /**
     * Listeners are notified in the order they were added, and addListener keeps each entry
     * unique.
     */
    public final ArrayList<Listener> listeners;
    private BusyState busy;
    public ContainerLanguage language;
    public DialogBase dialog;
    public final ContainerUser user;
    public final ContainerProject project;
    public final Navigation navigation;
    public final ContainerStack containerStack;
    public final RequestCollection pendingRequests;
    public final RequestCollection answeredRequests;

    public AppState() {
        this.listeners = new ArrayList<>();
        this.user = new ContainerUser();
        this.project = new ContainerProject();
        this.navigation = new Navigation();
        this.containerStack = new ContainerStack();
        this.pendingRequests = new RequestCollection(1);
        this.answeredRequests = new RequestCollection(1);
    }

    /**
     * Null is passed for both the old and the new value, so a listener learns only which key
     * changed.
     */
    public static void notifyListeners(AppState appState, String key) {
        // Iterate over a copy so listeners may be removed while being notified
        for (Listener observer : new ArrayList<>(appState.listeners)) {
            // Skips a listener that an earlier listener removed during this same round, even
            // though it is still in the copy.
            if (appState.listeners.contains(observer)) {
                observer.onStateChanged(appState, key, null, null);
            }
        }
    }

    public final void addListener(Listener listener) {
        // Throws on a null listener. Adding one that is already registered does nothing, so no
        // listener is notified twice per change.
        Intrinsics.checkNotNullParameter(listener, "listener");
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }

    public final void removeListener(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        if (!this.listeners.contains(listener)) {
            return;
        }
        this.listeners.remove(listener);
    }

    public final BusyState getBusy() {
        return this.busy;
    }

    public final void setBusy(BusyState busyState) {
        // The value is stored before notifying, so a listener that calls getBusy sees the new
        // state.
        this.busy = busyState;
        notifyListeners(this, "busy");
    }

    public final ContainerLanguage getLanguage() {
        return this.language;
    }

    /**
     * Unlike setBusy, this fires no notification, so listeners are not told about a language
     * change.
     */
    public final void setLanguage(ContainerLanguage language) {
        this.language = language;
    }

    public final ContainerUser getUser() {
        return this.user;
    }

    public final ContainerProject getProject() {
        return this.project;
    }

    public final Navigation getNavigation() {
        return this.navigation;
    }

    public final ContainerStack getContainerStack() {
        return this.containerStack;
    }

    public final RequestCollection getPendingRequests() {
        return this.pendingRequests;
    }

    public final RequestCollection getAnsweredRequests() {
        return this.answeredRequests;
    }
}
