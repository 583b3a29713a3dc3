/*
 * Keeps a local attendee table in step with the server and builds attendee lists from that table.
 * onAuthenticated queues a RequestAttendees carrying the last saved timestamp. When the answered
 * request reaches onBeforeRequest (through onRequestAdded), the handler stores the new timestamp,
 * saves or deletes each returned user, rebuilds the visible attendee list and schedules another
 * onAuthenticated five minutes later on the main looper. refreshContainer queries the Users table
 * and applies block, allow and search filters. refreshHandler is shared state: it is cleared on
 * each authentication pass, replaced after each response, and cleared when an isAuthenticated
 * change finds the user disabled.
 */
package app.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.core.Command
import container.Container
import com.alsator.template.valueObjects.NameOrder
import app.core.AppUtils
import app.core.SettingKey
import app.core.ProfileField
import com.alsator.template.valueObjects.ContainerRole
import app.storage.RequestCollection
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerChatUser
import com.alsator.template.valueObjects.ContainerChats
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestAttendees
import com.alsator.template.valueObjects.RequestAttendees.ResponseAttendees
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestUser.ResponseUser
import java.beans.PropertyChangeEvent
import java.util.ArrayList
import java.util.LinkedHashSet

class AttendeeSyncHandler(model: AppState, database: DatabaseHelper, context: Context, binder: ContainerListener) :
    SyncHandler(model, database, context, binder) {
    /**
     * Holds the pending five-minute re-sync; it stays null until the first attendee response is
     * handled.
     */
    var refreshHandler: Handler? = null

    override fun onAuthenticated() {
        // Clears any scheduled re-sync first, so a direct call and a timed one do not both run.
        if (refreshHandler != null) {
            refreshHandler!!.removeCallbacksAndMessages(null)
        }

        // Only enabled users sync; otherwise nothing is queued, and the timer cleared above is not
        // renewed here.
        if (model.user.enabled) {
            // prevent sending multiple RequestAttendees
            val exists = model.pendingRequests.any { it is RequestAttendees }
            if (exists) return

            val requestAttendees = RequestAttendees()
            // Without a saved timestamp the request goes out with no "Timestamp" value; with one,
            // the stored string is parsed back to a Double.
            getSetting(SettingKey.AttendeesTimestamp)?.let {
                requestAttendees.set(it.toDouble(), "Timestamp")
            }
            model.pendingRequests.add(requestAttendees)
        }
    }

    override fun onBeforeRequest(requests: RequestCollection, request: RequestBase) {
        // The same hook fires for other request collections, but only requests that land in
        // answeredRequests are processed.
        if (requests === model.answeredRequests) {
            if (request is RequestAttendees) {
                // The request is taken out of answeredRequests before its response is read.
                requests.remove(request)
                val response = request.response
                val responseAttendees = (if ((response is ResponseAttendees)) response else null)
                if (responseAttendees != null) {
                    // The timestamp is stored with Double.toString, so 1.5 is saved as "1.5", and
                    // onAuthenticated sends it back as the next request's Timestamp.
                    if (responseAttendees.getDouble("Timestamp") != null) saveSetting(
                        SettingKey.AttendeesTimestamp,
                        responseAttendees.getDouble("Timestamp")!!.toString()
                    )

                    // Find added, updated or deleted users
                    val users = responseAttendees.get("Users") as? List<ResponseUser>
                    // An absent or empty Users list skips the row changes and the list refresh,
                    // but the timer below is still reset.
                    if (!users.isNullOrEmpty()) {
                        for (userData in users) {
                            // skip the current user
                            if (userData.getInt("Id") == model.user.id) continue

                            // if user is deleted, remove the user and its relations
                            if (userData.getBoolean("IsDeleted")) {
                                // The relation rows are deleted before the Users row, and all
                                // three deletes key on the same Id.
                                database.deleteRows("UsersMetadatasRelations",
                                    ValuesBuilder().where(userData.getInt("Id"), "userId"))
                                database.deleteRows("UsersQuestionsRelations",
                                    ValuesBuilder().where(userData.getInt("Id"), "userId"))
                                database.deleteRows("Users",
                                    ValuesBuilder().where(userData.getInt("Id"), "id"))
                                continue
                            }

                            // create user (embed data)
                            val user = ContainerUser()
                            // Every user that is not deleted, whether new or changed, is filled
                            // from the response and passed to saveUser.
                            user.fromResponse(userData)
                            saveUser(user)
                        }
                        // refresh active attendees container
                        (this.model.containerStack.peek() as? ContainerAttendees)?.let { refreshContainer(it, false) }
                    }
                }

                // reset attendee refresh handler
                refreshHandler?.removeCallbacksAndMessages(null)
                refreshHandler = Handler(Looper.getMainLooper())
                // The refresh is posted on the main looper every time an attendee response
                // arrives, so it runs five minutes after the latest sync; 1000 * 60 * 5 = 300000
                // ms. The old Handler's callbacks are cleared before a new one replaces it.
                refreshHandler!!.postDelayed({
                    // Re-entering onAuthenticated checks enabled and the pending-request guard
                    // again, so the cycle continues only while the user stays enabled.
                    onAuthenticated()
                }, 1000 * 60 * 5.toLong()) // 5 mins
            }
        }
    }

    override fun updateContainer(container: Container, async: Boolean) {
        // release the message's command
        if (container is ContainerMessage) {
            // Disposes the command that applySupportFlag created for this message.
            container.userCommand?.dispose()
        }
    }

    override fun onCommand(command: Command, parameter: Any?, checkOnly: Boolean): Boolean {
        val target = command.target
        if (target is ContainerMessage) {
            // Returning false for the message's own user command stops it from being handled as a
            // normal change.
            if (command === target.userCommand) return false
        }
        // Every command other than a message's own user command returns true.
        return true
    }

    override fun refreshContainer(container: Container, searchMode: Boolean) {
        if (container is ContainerAttendees) {
            // In search mode the current items are left unchanged.
            if (searchMode) return
            val blockUserIds: MutableSet<Int?> = LinkedHashSet()
            // ContainerChats is a kind of ContainerAttendees; chat lists add the block and allow
            // filters, while plain attendee lists use only the search.
            val chatList: Boolean = container is ContainerChats

            //add current user to block list
            if (chatList) blockUserIds.add(model.user.id!!)

            //add users with metadata 13 set to "1" to allow list
            var allowUserIds: MutableSet<Int?>? = null
            if (chatList) {
                allowUserIds = LinkedHashSet<Int?>()
                // Collects every userId whose IsMessagesEnabled metadata has the value "1".
                for (entry in database.query("UsersMetadatasRelations",
                    ValuesBuilder().where(ProfileField.IsMessagesEnabled.code, "metadataId")
                        .where("1", "value").select("userId"))) allowUserIds.add(
                    entry.getAsInteger("userId")
                )
            }

            //filter attendees by search text
            var trimmedSearchText = container.searchText
            // Blank text becomes null, so whitespace-only input does not filter the list.
            trimmedSearchText =
                if (AppUtils.isBlank(trimmedSearchText)) null else AppUtils.trimOrNull(trimmedSearchText)
            if (trimmedSearchText != null) {
                // A search narrows the set further: in chat lists it keeps only the matches in the
                // metadata 13 list, otherwise it becomes the only allow list.
                val searchUserIds = LinkedHashSet<Int?>()
                // The search text is matched against any metadata value, case-insensitively via
                // lower() on both sides of the comparison.
                for (entry in database.query("UsersMetadatasRelations",
                    ValuesBuilder()
                        .select("userId")
                        .where(
                            // quotes are doubled so the search text stays inside the SQL literal
                            "instr(lower(value), lower('${trimmedSearchText.replace("'", "''")}')) > 0"
                        )
                )) searchUserIds.add(entry.getAsInteger("userId"))
                // Example: a chat allow set {1,2,3} with search hits {2,4} leaves {2}; a non-chat
                // list with the same hits allows exactly {2,4}.
                if (allowUserIds == null) allowUserIds = searchUserIds else allowUserIds.retainAll(searchUserIds)
            }

            // Only confirmed users with the User role code are listed. They are ordered without
            // regard to case by first or last name, following sortMode.
            val values: ValuesBuilder = ValuesBuilder().where(true, "isConfirmed")
            values.where(ContainerRole.User.code, "roleId")
            values.select("id", "nameFirst", "nameLast")
                .orderBy(
                    ((if (container.sortMode === NameOrder.NameFirst) "nameFirst" else "nameLast") + " COLLATE NOCASE"),
                    true
                )

            // Rows are appended in query order, so the list keeps the chosen name sort.
            val attendeeList: MutableList<Container> = ArrayList()
            for (entry in database.query("Users", values)) {
                val userId = entry.getAsInteger("id")

                // Filter blocked users
                if (blockUserIds.contains(userId)) continue
                // Filter users missing from the allow list
                if (allowUserIds != null && !allowUserIds.contains(userId)) continue

                // Chat lists get ContainerChatUser items. Each item carries only its id and the
                // two name metadata values and is wrapped through dataSource.wrapContainer.
                val attendee: ContainerAttendee = if (chatList) ContainerChatUser() else ContainerAttendee()
                attendee.id = userId
                attendee.setMetadata(ProfileField.FirstName.code,entry.get("nameFirst") as? String?)
                attendee.setMetadata(ProfileField.LastName.code,entry.get("nameLast") as? String?)
                attendeeList.add(dataSource.wrapContainer(attendee))
            }
            container.items = attendeeList
            // Signals that the "containers" property changed after items is replaced.
            container.notifyChange("containers", null, null)
        } else if (container is ContainerSpeaker) {
            // Single speaker views are filled by loadUser instead of a list query.
            loadUser(container)
        } else if (container is ContainerAttendee) {
            // ContainerChatUser items also match this branch, since they are ContainerAttendee
            // instances.
            loadUser(container)
        }
    }

    override fun handleEvent(source: Container?, payload: Any?, checkOnly: Boolean): Boolean {
        // Attendee lists answer with checkOnly, so they report the event as handled only when it
        // is merely being checked.
        if (source is ContainerAttendees) return checkOnly
        // The exact-class check means ContainerChatUser and other ContainerAttendee subclasses
        // fall through to false, while speakers are matched by type.
        if (source!!.javaClass == ContainerAttendee::class.java || source is ContainerSpeaker) return checkOnly
        return false
    }

    override fun applySupportFlag(container: Container, forceRefresh: Boolean) {
        if (container is ContainerAttendees) {
            // New attendee lists start sorted by last name, and refreshContainer reads this mode.
            container.sortMode = NameOrder.NameLast
        } else if (container is ContainerMessage) {
            // The command targets this message, which lets onCommand recognise it and
            // updateContainer dispose it.
            container.userCommand = Command(this, container)
        }
    }

    override fun onRequestAdded(collection: RequestCollection, request: Any?) {
        // Routes every added request through onBeforeRequest, which ignores everything except a
        // RequestAttendees in answeredRequests.
        onBeforeRequest(collection, request as RequestBase)
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {
        // The base class handles the event first.
        super.propertyChange(evt)

        val source = evt?.source
        // Property: user
        if (source === this.model.user) {
            val propertyName = evt?.propertyName
            // On an isAuthenticated change for a disabled user the timer is cancelled; an enabled
            // user keeps the current schedule.
            if (propertyName == "isAuthenticated") {
                if (!this.model.user.enabled) {
                    if (refreshHandler != null) refreshHandler!!.removeCallbacksAndMessages(null)
                }
            }
        }
    }
}
