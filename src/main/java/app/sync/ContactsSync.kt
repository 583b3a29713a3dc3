/*
 * Keeps a local contact list in step with a server through two tables: ContactsRequests holds
 * contact requests the user has made, each flagged isSent, and Contacts holds the user ids the
 * server reports as contacts. onCommand adds request rows from message or user screens and then
 * calls onAuthenticated, which queues one RequestContacts carrying every unsent row into
 * model.pendingRequests. When the answer reaches answeredRequests, onBeforeRequest marks those
 * rows sent, replaces Contacts with the returned ids and queues again if new unsent rows appeared
 * meanwhile. applySupportFlag creates the commands that updateContainer later disposes, and
 * refreshContainer builds the contacts screen from the tables.
 */
package app.sync

import android.content.Context
import app.core.Command
import container.Container
import app.theme.Icons
import com.alsator.template.valueObjects.LinkType
import app.storage.RequestCollection
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerContacts
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestContacts
import java.util.Date

/**
 * Handles contact requests and the contacts screen; binder.wrapContainer is applied to every
 * container this class builds.
 */
class ContactsSync(model: AppState, database: DatabaseHelper, context: Context, private val binder: ContainerListener
): SyncHandler(model, database, context, binder) {
    /**
     * Builds the request from whatever unsent rows exist at this moment; with no unsent rows the
     * request is still queued, just without a Contacts field.
     */
    override fun onAuthenticated() {
        // Only one contacts request is queued at a time
        val pendingRequest = model.pendingRequests.firstOrNull { it is RequestContacts }
        if (pendingRequest != null) {
            return
        }

        val request = RequestContacts()

        val whereBuilder = ValuesBuilder()
        // Only rows still flagged isSent = false go out; rows already delivered stay in the table
        // until the server lists that user as a contact.
        whereBuilder.where(false, "isSent")

        val rows = database.query("ContactsRequests", whereBuilder)
        if (rows.isNotEmpty()) {
            val contacts = ArrayList<RequestContacts.ResponseContact>()
            for (row in rows) {
                val contact = RequestContacts.ResponseContact()
                contacts.add(contact)

                // Each row maps to one ResponseContact; createdOn is stored in seconds as a double
                // by onCommand.
                contact.set(row.getAsDouble("createdOn"), "CreatedOn")
                contact.set(row.getAsInteger("userId"), "UserId")
            }

            request.set(contacts, "Contacts")
        }

        model.pendingRequests.add(request)
    }

    /**
     * Reacts only when a request reaches answeredRequests, and other collections pass through
     * untouched. For a RequestContacts with StatusCode 0 it works in three steps: flag the sent
     * rows, rebuild Contacts from the response, then queue a follow-up if needed.
     */
    override fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {
        if (collection != model.answeredRequests) {
            return
        }


        when (request) {
            is RequestContacts -> {
                // The request is taken out of answeredRequests before the status check, so a failed
                // response is dropped and not retried here.
                collection.remove(request)

                val response = request.response
                if (response != null) {
                    val statusCode = response.getInt("StatusCode")
                    if (statusCode != 0) {
                        return
                    }

                    // Mark the sent contact requests as delivered
                    val contacts = request["Contacts"] as? List<RequestContacts.ResponseContact>
                    if (contacts != null) {
                        for (contact in contacts) {
                            val whereBuilder = ValuesBuilder()
                            whereBuilder.where(contact.getInt("UserId"), "userId")

                            val row = database.findFirst("ContactsRequests", whereBuilder)
                            if (row != null) {
                                val valuesBuilder = ValuesBuilder()
                                // The row is copied in full and only isSent is overridden, so
                                // userId and createdOn survive the upsert keyed on userId.
                                valuesBuilder.putAll(row)
                                valuesBuilder.put(true, "isSent")
                                valuesBuilder.where(contact.getInt("UserId"), "userId")
                                database.upsert("ContactsRequests", valuesBuilder)
                            }
                        }
                    }

                    val responseContacts =
                            response as? RequestContacts.ResponseContacts
                    if (responseContacts != null) {
                        // Contacts is cleared first so it ends up holding exactly the ids in this
                        // response; an empty list leaves it empty.
                        database.deleteRows("Contacts", null)

                        val userIds = responseContacts["Contacts"] as? List<Double>
                        if (userIds != null) {
                            for (userId in userIds) {
                                // The ids arrive as doubles and are stored as integers, e.g. 42.0
                                // becomes 42.
                                val id = userId.toInt()

                                val valuesBuilder = ValuesBuilder()
                                valuesBuilder.put(id, "userId")
                                database.upsert("Contacts", valuesBuilder)

                                val whereBuilder = ValuesBuilder()
                                whereBuilder.where(id, "userId")
                                // A user now listed as a contact no longer needs a request row, so
                                // it is deleted whether sent or not.
                                database.deleteRows("ContactsRequests", whereBuilder)
                            }
                        }

                        // Only the screen on top of containerStack is redrawn; a contacts screen
                        // further down the stack shows the new rows when it is refreshed later.
                        val container = model.containerStack.peek() as? ContainerContacts
                        if (container != null) {
                            refreshContainer(container, false)
                        }

                        val whereBuilder = ValuesBuilder()
                        whereBuilder.where(false, "isSent")

                        // Requests added while this one was in flight are still unsent, so another
                        // round is queued for them; answeredRequests no longer holds this request by
                        // now.
                        if (database.countRows("ContactsRequests", whereBuilder) > 0) {
                            onAuthenticated()
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes applySupportFlag: message screens lose both commands, and user screens lose
     * contactCommand only when isSupported is false, the same case in which it was created.
     */
    override fun updateContainer(container: Container, isSupported: Boolean) {
        when (container) {
            is ContainerMessage -> {
                // Releases the contact and vCard commands created in applySupportFlag.
                container.contactCommand?.dispose()
                container.vCardCommand?.dispose()
            }
            is ContainerUser -> {
                if (!isSupported) {
                    container.contactCommand?.dispose()
                }
            }
        }
    }

    /**
     * With checkOnly set to true this only reports whether the command can run; with false it also
     * performs it. A false result means it is unavailable.
     */
    override fun onCommand(command: Command, parameter: Any?, checkOnly: Boolean): Boolean {
        // The command's target decides which screen type's rules apply; any command or target not
        // matched below falls through to true.
        val container = command.target
        when (container) {
            is ContainerMessage -> {
                val contactCommand = container.contactCommand
                val extras = container.extras
                when (command) {
                    // The user id comes from the message extras under key "4", and when that entry
                    // is absent the command reports false. The command is offered only while that
                    // user is neither a contact nor already requested.
                    contactCommand -> {
                        (extras["4"] as String?)?.let { userId ->
                                    val whereBuilder = ValuesBuilder()
                                    whereBuilder.where(userId, "userId")

                                    val contactCount =
                                            database.countRows("Contacts", whereBuilder)
                                    if (contactCount > 0) {
                                        return false
                                    }

                                    val requestCount =
                                            database.countRows("ContactsRequests", whereBuilder)
                                    if (requestCount > 0) {
                                        return false
                                    }

                                    if (!checkOnly) {
                                        val valuesBuilder = ValuesBuilder()
                                        valuesBuilder.put(userId, "userId")
                                        // Date().time is in milliseconds, so dividing by 1000.0
                                        // stores seconds with a fraction, e.g. 12_345 ms becomes
                                        // 12.345.
                                        valuesBuilder.put(Date().time / 1000.0, "createdOn")
                                        valuesBuilder.put(false, "isSent")
                                        database.upsert("ContactsRequests", valuesBuilder)

                                        // Queues the new row at once unless a contacts request is
                                        // already pending; in that case onBeforeRequest queues it
                                        // after that answer, since the row is still unsent.
                                        onAuthenticated()
                                    }
                                }
                                        ?: return false
                    }
                    container.vCardCommand -> {
                        // The vCard command opens the URL stored in the extras under key "5", and
                        // both availability and the result come from openUrl with checkOnly passed
                        // through.
                        val pageUrl = extras["5"] as String?
                        return openUrl(pageUrl, false, checkOnly)
                    }
                }
            }
            is ContainerUser -> {
                when (command) {
                    container.contactCommand -> {
                        // The checks run in order: not the signed-in user, both users confirmed,
                        // no existing contact and no existing request; the first one that fails
                        // returns false.
                        val userId = container.id
                        val currentUserId = model.user.id

                        if (userId == currentUserId) {
                            return false
                        }

                        if (!model.user.confirmed) {
                            return false
                        }

                        if (!container.confirmed) {
                            return false
                        }

                        val friendWhereBuilder = ValuesBuilder()
                        friendWhereBuilder.where(userId, "userId")

                        val contactCount =
                                database.countRows("Contacts", friendWhereBuilder)
                        if (contactCount > 0) {
                            return false
                        }

                        val requestCount =
                                database.countRows("ContactsRequests", friendWhereBuilder)
                        if (requestCount > 0) {
                            return false
                        }

                        if (!checkOnly) {
                            val valuesBuilder = ValuesBuilder()
                            valuesBuilder.put(userId, "userId")
                            valuesBuilder.put(Date().time / 1000.0, "createdOn")
                            valuesBuilder.put(false, "isSent")
                            database.upsert("ContactsRequests", valuesBuilder)

                            // Unlike the message path, this path also shows a confirmation dialog
                            // before queuing.
                            showResourceDialog(R.string.contactsTitle, R.string.contactRequested)

                            onAuthenticated()
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Lists stored contacts as attendees; isSupported is not used here.
     */
    override fun refreshContainer(container: Container, isSupported: Boolean) {
        when (container) {
            is ContainerContacts -> {
                val items = ArrayList<ContainerAttendee>()

                val rows = database.query("Contacts", null)
                for (row in rows) {
                    val userId = row.getAsInteger("userId")

                    // Only confirmed users are listed as contacts
                    val whereBuilder = ValuesBuilder()
                    whereBuilder.where(userId, "id")
                    whereBuilder.where(true, "isConfirmed")

                    // A contact id without a confirmed Users row is skipped, so it stays in
                    // Contacts but is not displayed.
                    if (database.countRows("Users", whereBuilder) == 0) {
                        continue
                    }

                    val attendee = ContainerAttendee()
                    items.add(attendee)

                    attendee.id = userId

                    binder.wrapContainer(attendee)
                }

                container.items = items
                // Items are assigned before the change on "containers" is raised so observers read
                // the new list.
                container.notifyChange("containers", null, null)
            }
        }
    }

    override fun handleEvent(container: Container?, payload: Any?, checkOnly: Boolean): Boolean {
        when (container) {
            is ContainerLink -> {
                when (container.linkType) {
                    LinkType.Contacts -> {
                        // Reports true for contact links even when checkOnly is true, so the link
                        // shows as handled without pushing a screen.
                        if (!checkOnly) {
                            val target = ContainerContacts()
                            target.owner = container.owner
                            model.containerStack.push(binder.wrapContainer(target))
                        }
                        return true
                    }
                    else -> {}
                }
            }
        }
        return false
    }

    /**
     * Sets the contacts screen's empty-state icon and title, and creates the commands that
     * onCommand matches against; each Command gets this handler and the container as its target.
     */
    override fun applySupportFlag(container: Container, isSupported: Boolean) {
        when (container) {
            is ContainerContacts -> {
                container.emptyIcon = Icons.UserPlus
                container.title = context.resources.getString(R.string.mainContacts)
            }
            is ContainerMessage -> {
                container.contactCommand = Command(this, container)
                container.vCardCommand = Command(this, container)
            }
            is ContainerUser -> {
                if (!isSupported) {
                    container.contactCommand = Command(this, container)
                }
            }
        }
    }
}
