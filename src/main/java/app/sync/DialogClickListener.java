/*
 * Serves as the click handler for three different dialogs, choosing the action by the kind passed
 * in and casting the owner to the type that action needs. Kind 0 resets a ContentSyncManager's
 * container stack to a single home container. Kind 1 resets an OnboardingPresenter's session. Any
 * other kind sets the attendee sort order on an AttendeesPage from the chosen item and refreshes
 * the list.
 */
package app.sync;

import android.content.DialogInterface;

import app.core.Command;
import container.Container;
import app.storage.ContainerStack;
import container.LayoutDirection;
import com.alsator.template.valueObjects.NameOrder;
import app.template.AttendeesPage;

import com.alsator.template.valueObjects.ContainerAttendees;
import com.alsator.template.valueObjects.ContainerHome;

import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    /**
     * The owner must match the kind, because onClick casts it without checking and a mismatch
     * throws ClassCastException.
     */
    public DialogClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ContentSyncManager syncManager = (ContentSyncManager) this.owner;
                Intrinsics.checkNotNullParameter(syncManager, "this$0");
                ContainerStack containerStack = syncManager.model.containerStack;
                // Popping until empty leaves the new home container as the only entry on the
                // stack.
                while (!containerStack.isEmpty()) {
                    containerStack.pop();
                }
                ContainerHome containerHome = new ContainerHome();
                containerHome.setStyle(LayoutDirection.None);
                // The home container goes through the data source's wrapContainer, and the wrapped
                // result is what gets pushed.
                Container wrapped = syncManager.dataSource.wrapContainer(containerHome);
                containerStack.push(wrapped);
                break;
            }
            case 1: {
                OnboardingPresenter presenter = (OnboardingPresenter) this.owner;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                presenter.resetSession();
                break;
            }
            default: {
                AttendeesPage page = (AttendeesPage) this.owner;
                Intrinsics.checkNotNullParameter(page, "this$0");
                // Item 0 selects first-name order and item 1 last-name order; any other index
                // changes nothing.
                if (which != 0) {
                    if (which == 1) {
                        ContainerAttendees containerAttendees = page._attendeesContainer;
                        if (containerAttendees != null) {
                            containerAttendees.sortMode = NameOrder.NameLast;
                            Command command = containerAttendees.refreshCommand;
                            // The refresh command is optional; without it the new sort mode is
                            // stored but no refresh is triggered here.
                            if (command != null) {
                                command.execute(null, false);
                            }
                        } else {
                            // An unset attendees container ends in an exception instead of a
                            // silent no-op.
                            Intrinsics.throwUninitializedPropertyAccessException("_attendeesContainer");
                            throw null;
                        }
                    }
                } else {
                    ContainerAttendees containerAttendees = page._attendeesContainer;
                    if (containerAttendees != null) {
                        containerAttendees.sortMode = NameOrder.NameFirst;
                        Command command = containerAttendees.refreshCommand;
                        if (command != null) {
                            command.execute(null, false);
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("_attendeesContainer");
                        throw null;
                    }
                }
                break;
            }
        }
        return;
    }
}
