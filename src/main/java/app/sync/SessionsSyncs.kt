/*
 * Keeps the user's personal agenda of sessions in a local Sessions table and syncs it with the
 * server through a queue of pending changes in SessionsSyncs. A session's add and remove commands
 * update Sessions at once, record a change row and queue requests. Once authenticated, one request
 * is queued per change, or a plain fetch when no change is waiting. Answers delete confirmed
 * change rows and, only when none remain, replace Sessions with the server's list. The table also
 * drives the personal sessions list and the ContainerNext entry, both built from session nodes in
 * the current language tree.
 */
package app.sync

import android.content.Context
import app.storage.RequestCollection
import app.core.Command
import app.core.ValueComparator
import app.theme.Icons
import container.Container
import com.alsator.template.valueObjects.LinkType
import com.alsator.template.valueObjects.SessionKind
import app.project.ContainerHelper
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerNext
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestSessions
import java.util.Date

class SessionsSyncs(private val appState: AppState, database: DatabaseHelper, context: Context, private val listener: ContainerListener) : SyncHandler(appState, database, context, listener) {
    override fun onAuthenticated() {
        // Nothing is queued while any sessions request is still pending, so changes recorded
        // meanwhile wait for a later call.
        if (appState.pendingRequests.any { it is RequestSessions }) {
            return
        }

        val values = database.query("SessionsSyncs", null)
        // Each stored change becomes its own request. It carries the change's identifierSync and
        // an Event holding the session identifier, the creation time and whether the session joins
        // the agenda.
        if (values.any()) {
            values.forEach { change ->
                appState.pendingRequests += RequestSessions().apply {
                    identifierSync = change.getAsString("identifierSync")

                    set(RequestSessions.ResponseSession().apply {
                        set(change.getAsString("identifier"), "Identifier")
                        set(change.getAsDouble("createdOn"), "Timestamp")
                        set(change.getAsBoolean("isAgenda"), "IsInAgenda")
                    }, "Event")
                }
            }
        } else {
            // With no local change waiting, a request without an Event fetches the server's
            // agenda.
            appState.pendingRequests += RequestSessions()
        }
    }

    override fun onBeforeRequest(collection: RequestCollection, element: RequestBase) {
        if (collection != appState.answeredRequests) {
            return
        }

        if (element is RequestSessions) {
            // The request is removed before its response is read, so each answer is handled once.
            collection.remove(element)
            (element.get("Event") as? RequestSessions.ResponseSession)?.also {
                element.response?.apply {
                    if (getInt("StatusCode") == 0) {
                        database.deleteRows("SessionsSyncs", ValuesBuilder().apply {
                            where(element.identifierSync, "identifierSync")
                        })
                    }
                }
            }

            (element.response as? RequestSessions.ResponseSessions)?.apply {
                if (getInt("StatusCode") == 0) {
                    // The server's list is not applied while any change is still unconfirmed.
                    // Replacing Sessions now would drop a local add, or bring back a local removal
                    // the server has not yet received.
                    if (database.countRows("SessionsSyncs", null) > 0) {
                        return
                    }

                    // Otherwise the table is emptied and refilled with only the identifiers listed
                    // in Events.
                    database.deleteRows("Sessions", null)
                    (get("Events") as? List<Any?>)?.forEach {
                        val session = it as RequestSessions.ResponseSession
                        database.upsert("Sessions", ValuesBuilder().apply {
                            put(session["Identifier"] as String?, "identifier")
                        })
                    }
                }
            }
        }
    }

    override fun wrapContainer(container: Container): Container {
        if (container is ContainerSession) {
            // addCommand adds the session to the agenda and removeCommand removes it, as told apart in
            // onCommand.
            container.addCommand = Command(this, container)
            container.removeCommand = Command(this, container)
        }

        return container
    }

    override fun removeContainer(container: Container) {
        if (container is ContainerSession) {
            // These are the two commands made in wrapContainer. A session that was never wrapped
            // has none, and the safe calls skip it.
            container.addCommand?.dispose()
            container.removeCommand?.dispose()
        }
    }

    override fun refreshContainer(container: Container, preview: Boolean) {
        if (container is ContainerSessions) {
            // Only the personal mode is filled from the table here; other display modes are left
            // unchanged.
            if (container.displayMode == SessionKind.Personal) {
                val items = ArrayList<ContainerSession>()
                val values = database.query("Sessions", null)
                if (values.any()) {
                    appState.language?.also {
                        // Sessions are matched by nodeId against the identifiers stored in the
                        // table. associateBy keeps the last node for a repeated nodeId, and stored
                        // identifiers with no matching node are dropped. Without a language, the
                        // list ends up empty.
                        val sessionsByNodeId = ContainerHelper.collectNodes(it, ContainerSession::class.java).associateBy { it.nodeId }
                        values.forEach {
                            sessionsByNodeId[it.getAsString("identifier")]?.also {
                                items += it
                            }
                        }
                    }
                }

                // Items are sorted with ValueComparator rather than kept in table order before the
                // change is announced.
                container.items = items.sortedWith(ValueComparator())
                container.notifyChange("containers", null, null)
            }
        }
    }

    override fun applySupportFlag(container: Container, preview: Boolean) {
        if (container is ContainerSessions) {
            if (container.displayMode == SessionKind.Personal) {
                container.apply {
                    emptyIcon = Icons.CalendarPlus
                    title = context.resources.getString(R.string.app_label_sessions_personal)
                }
            }
        } else if (container is ContainerNext) {
            // previous and next are cleared first, so both are picked afresh from the current time
            // on every call.
            container.previous = null
            container.next = null

            // Hidden when there is no start time or it has already passed
            container.hidden = container.startTime?.let { (it.value as Date) < Date() } ?: true
            appState.language?.also {
                val now = Date()
                // Example at 10:00 with A from 9:00 to 11:00 and B from 12:00 with no end: A is
                // running, so it becomes previous. As the earliest start not yet ended it also
                // becomes next, and B, starting later, does not replace it.
                ContainerHelper.collectNodes(it, ContainerSession::class.java).forEach {
                    val start = it.startTime ?: return@forEach
                    // A session without an end time counts as ending at its start, so it is
                    // dropped once that start has passed.
                    val end = (it.endTime?.value ?: start.value) as Date
                    if (end < now) {
                        return@forEach
                    }

                    // previous is the first session found that is running now, which needs a real
                    // end time.
                    if (container.previous == null && it.endTime != null) {
                        if (start.value as Date <= now && (it.endTime?.value as Date) > now) {
                            container.previous = it
                            container.hidden = false
                        }
                    }

                    // next is the session with the earliest start among all that have not ended,
                    // which can be a running one. Any match makes the entry visible.
                    if (container.next == null || container.next!!.startTime!!.value as Date > start.value as Date) {
                        container.next = it
                        container.hidden = false
                    }
                }
            }
        }
    }

    override fun handleEvent(container: Container?, value: Any?, preview: Boolean): Boolean {
        if (container is ContainerSessions) {
            if (container.displayMode == SessionKind.Content) {
                // A content list with no items is never handled. Every other case returns preview,
                // so only the preview call reports the event as handled.
                if (!container.items.any()) {
                    return false
                }
            }

            return preview
        } else if (container is ContainerLink) {
            if (container.linkType == LinkType.Agenda) {
                if (!preview) {
                    // An agenda link pushes a personal sessions list titled like the link. In
                    // preview nothing is pushed and only true is returned.
                    appState.containerStack.push(listener.wrapContainer(ContainerSessions().apply {
                        displayMode = SessionKind.Personal
                        setTitle(container.title)
                    }))
                }

                return true
            }
        } else if (container is ContainerNext) {
            // The entry is not handled when no session was picked, or when its own start time lies
            // in the future.
            if (container.previous == null && container.next == null) {
                return false
            }

            container.startTime?.apply {
                if (this.value as Date > Date()) {
                    return false
                }
            }

            if (!preview) {
                // A running session is opened in preference to the next one.
                appState.navigation.openCommand?.execute(container.previous ?: container.next, false)
            }

            return true
        }

        return false
    }

    override fun onCommand(command: Command, parameter: Any?, preview: Boolean): Boolean {
        (command.target as? ContainerSession)?.also { container ->
            if (command == container.addCommand || command == container.removeCommand) {
                // A session without a nodeId, or one that is not bookmarked, cannot be added or
                // removed.
                container.nodeId ?: return false
                if (!container.bookmarked) {
                    return false
                }

                val add = command == container.addCommand
                val exists = database.countRows("Sessions", ValuesBuilder().apply {
                    where(container.nodeId, "identifier")
                }) > 0

                // Adding a session already in Sessions, or removing one that is absent, is
                // refused, so each accepted command really changes the table.
                if (add && exists || !add && !exists) {
                    return false
                }

                if (!preview) {
                    if (add) {
                        database.upsert("Sessions", ValuesBuilder().apply {
                            put(container.nodeId, "identifier")
                        })
                    } else {
                        database.deleteRows("Sessions", ValuesBuilder().apply {
                            where(container.nodeId, "identifier")
                        })
                    }

                    // Each change gets a fresh identifierSync and a creation time in seconds with
                    // a fraction, so 1500 ms gives 1.5. isAgenda records whether the change was an
                    // add.
                    database.upsert("SessionsSyncs", ValuesBuilder().apply {
                        put(SyncHandler.generateUuid(), "identifierSync")
                        put(container.nodeId, "identifier")
                        put(Date().time / 1000.0, "createdOn")
                        put(add, "isAgenda")

                        where(container.nodeId, "identifier")
                    })

                    // Queues the upload at once, unless a sessions request is already pending.
                    onAuthenticated()
                }
            }
        }

        // Reached after a non-preview change, after a preview that passed the checks, and for any
        // command or target not matched above.
        return true
    }
}
