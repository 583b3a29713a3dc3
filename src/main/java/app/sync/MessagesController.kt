/*
 * Keeps a local database of messages in step with the server and drives the message screens on the
 * navigation stack: chats, the feed, the inbox and notifications. Sends, edits and deletes become
 * RequestMessages in model.pendingRequests. When such a request shows up in
 * model.answeredRequests, onBeforeRequest stores the returned messages in the Messages,
 * MessagesUnreads and MessagesInbox tables, refreshes the top container, and posts the next poll
 * five seconds later through onAuthenticated. applySupportFlag attaches Command objects to
 * containers and onCommand reacts to them. refreshContainer rebuilds container contents from the
 * tables through queryMessages, and bindContainer marks messages as read.
 */
package app.sync

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.core.Command
import app.core.AppUtils
import com.alsator.template.valueObjects.ContainerRole
import app.core.LoadState
import app.core.ProfileField
import app.core.SettingKey
import app.theme.Icons
import app.json.JsonSerializer
import app.storage.BusyState
import container.Container
import com.alsator.template.valueObjects.FileType
import com.alsator.template.valueObjects.LinkType
import com.alsator.template.valueObjects.MessageType
import app.storage.RequestCollection
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerChat
import com.alsator.template.valueObjects.ContainerChatMessage
import com.alsator.template.valueObjects.ContainerChatUser
import com.alsator.template.valueObjects.ContainerChats
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerMessageEdit
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerNotifications
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestMessages
import ftcore.valueObjects.FTResponseResource
import java.beans.PropertyChangeEvent
import java.io.File
import java.util.Date

/**
 * Message controller built on SyncHandler. It reads and writes the model, database and dataSource
 * passed to the base constructor, and acts as the target of every Command it creates, so those
 * commands come back through onCommand.
 */
class MessagesController(model: AppState, database: DatabaseHelper, context: Context, dataSource: ContainerListener) : SyncHandler(model, database, context, dataSource) {

    /**
     * Main-thread handler that carries the delayed re-poll posted at the end of onBeforeRequest.
     * onAuthenticated, unregister and a successful send clear its queued callbacks before anything
     * else happens.
     */
    var handler: Handler? = null

    /**
     * Reads lightweight messages of type classType from the Messages table, newest or oldest
     * first. With senderRoleIdentifier it returns that role's messages addressed to the current
     * user or to nobody. With only receiverRoleIdentifier it returns messages addressed to that
     * role. Otherwise it completes the user id / node id pair through Users and returns both
     * directions of the conversation, including messages with no receiver.
     */
    private fun queryMessages(senderRoleIdentifier: Int? = null, senderUserIdentifier: Int? = null, receiverUserIdentifier: String? = null, receiverRoleIdentifier: Int? = null, ascending: Boolean = true, classType: Class<out ContainerMessage>): List<ContainerMessage> {
        // With no filter at all there is nothing meaningful to select, so the database is not
        // touched.
        if (senderRoleIdentifier == null && senderUserIdentifier == null && receiverUserIdentifier == null && receiverRoleIdentifier == null) {
            return emptyList()
        }
        // Collects rows from several separate queries, which is why the merged result is sorted
        // again at the end.
        val records = arrayListOf<ContentValues>()
        val values = ValuesBuilder().apply {
            where("visibleFrom < ${(Date().time / 1000 + 60)}")
            orderBy("visibleFrom", ascending)
            // Only identifier and visibleFrom are fetched. Text, users and file are loaded later
            // when refreshContainer runs on each ContainerMessage.
            select("identifier", "visibleFrom")
        }

        if (senderRoleIdentifier != null) {
            // Each branch works on a copy, so the shared time filter, order and selection are
            // never changed by its own where terms. This query takes the role's messages addressed
            // to the current user's node id.
            records.addAll(database.query("Messages", values.copy().apply { where(senderRoleIdentifier, "senderRoleId"); where(model.user.nodeId, "receiver") }))
            // The same role's messages with a null receiver, meaning messages addressed to no
            // particular user.
            records.addAll(database.query("Messages", values.copy().apply { where(senderRoleIdentifier, "senderRoleId"); where(null, "receiver") }))
        } else {
            // The receiver-role-only case, used by the feed screen with the Feed role code.
            if (senderUserIdentifier == null && receiverUserIdentifier == null && receiverRoleIdentifier != null) {
                records.addAll(database.query("Messages", values.copy().apply { where(receiverRoleIdentifier, "receiverRoleId") }))
            } else {
                // If only the receiver node id is known, the matching numeric user id is looked up
                // in Users by identifier; it stays null when no row matches.
                val senderUserIdentifierNotNull = senderUserIdentifier ?: database.findFirst("Users", ValuesBuilder().apply {
                    where(receiverUserIdentifier, "identifier"); select("id")
                })?.getAsInteger("id")
                // The reverse lookup: a known numeric id gives the node id stored in
                // Users.identifier.
                val receiverUserIdentifierNotNull = receiverUserIdentifier ?: database.findFirst("Users", ValuesBuilder().apply {
                    where(senderUserIdentifier, "id"); select("identifier")
                })?.getAsString("identifier")
                // With both halves known, four queries make up the conversation: the current
                // user's messages to that node id, the current user's messages with no receiver
                // and receiverRoleId 0, that user's messages to the current user, and that user's
                // messages with no receiver.
                if (senderUserIdentifierNotNull != null && receiverUserIdentifierNotNull != null) {
                    records.addAll(database.query("Messages", values.copy().apply { where(receiverUserIdentifierNotNull, "receiver"); where(model.user.id, "sender") }))
                    records.addAll(database.query("Messages", values.copy().apply { where(null, "receiver"); where(0, "receiverRoleId"); where(model.user.id, "sender") }))
                    records.addAll(database.query("Messages", values.copy().apply { where(model.user.nodeId, "receiver"); where(senderUserIdentifierNotNull, "sender") }))
                    records.addAll(database.query("Messages", values.copy().apply { where(null, "receiver"); where(senderUserIdentifierNotNull, "sender") }))
                } else {
                    // Fallback when a lookup fails: only messages whose receiver equals
                    // receiverUserIdentifier. Comment threads, whose receiver is a post's node id,
                    // take this path.
                    records.addAll(database.query("Messages", values.copy().apply { where(receiverUserIdentifier, "receiver") }))
                }
            }
        }
        val messages = arrayListOf<ContainerMessage>()
        records.forEach { record ->
            val message = classType.newInstance()
            // The mapping walks the builder's column list, so only the fields of selected columns
            // are set on the new message.
            val keys = values.columns
            if (keys != null) {
                keys.forEach { key ->
                    when (key) {
                        "identifier" -> message.nodeId = record.getAsString(key)
                        "sender" -> message.sender = ContainerUser().apply { id = record.getAsInteger(key) }
                        "receiver" -> message.recipient = ContainerUser().apply { nodeId = record.getAsString(key) }
                        "visibleFrom" -> message.sentAt = Date((record.getAsDouble(key) * 1000L).toLong())
                    }
                }
                // Each message goes through dataSource.wrapContainer before it is returned, like
                // every other container this class lists or pushes.
                dataSource.wrapContainer(message)
                messages.add(message)
            }
        }
        // Results of several queries are merged, so they are sorted again
        if (ascending) {
            // Sorting is skipped for zero or one message, since such a list is already ordered.
            if (messages.size > 1) {
                messages.sortBy { it.sentAt }
            }
        } else {
            if (messages.size > 1) {
                messages.sortByDescending { it.sentAt }
            }
        }
        return messages
    }

    /**
     * Starts one poll. It cancels any scheduled re-poll and, for an enabled user, queues a
     * RequestMessages unless one is already pending. The five-second timer at the end of
     * onBeforeRequest calls this again, so polling continues for as long as answers keep arriving.
     */
    override fun onAuthenticated() {
        // Cancelling first keeps a timer that fires later from queuing a second poll next to this
        // one.
        handler?.removeCallbacksAndMessages(null)
        if (!model.user.enabled) return
        val collection = model.pendingRequests
        // Checks for a pending RequestMessages of any kind, a send included, so a queued send also
        // holds back a new poll.
        if (collection.all { it !is RequestMessages }) {
            collection.add(RequestMessages().apply {
                // The setting holds the Timestamp from the previous response, saved in
                // onBeforeRequest. Without it the request goes out with no Timestamp.
                getSetting(SettingKey.MessagesTimestamp)?.let { set(it.toDouble(), "Timestamp") }
            })
        }
    }

    /**
     * Clears the pending poll before detaching, so the delayed callback cannot queue a request
     * after unregistration.
     */
    override fun unregister() {
        handler?.removeCallbacksAndMessages(null)
        model.navigation.removeListener(this)
        super.unregister()
    }

    /**
     * Badges are computed at once. Listening to navigation then lets tab changes update the inbox
     * badge through propertyChange.
     */
    override fun register() {
        super.register()
        updateBadges()
        model.navigation.addListener(this)
    }

    /**
     * Runs for requests in any collection but acts only on answered RequestMessages. It settles
     * the send or delete the request carried, stores every message in the response, updates the
     * inbox table and badges, and schedules the next poll.
     */
    override fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {
        if (collection != model.answeredRequests) return
        when (request) {
            is RequestMessages -> {
                // The request is taken out of the answered collection first, so each answer is
                // handled only once.
                collection.remove(request)
                val holder = model.containerStack
                // A non-null message means the request carried a send or delete from this device;
                // a plain poll has none. The busy state set by sendMessage or the delete command
                // ends here, whatever the outcome.
                if (request.message != null) {
                    model.busy = null
                    // A single ResponseMessage in the response marks a successful send or delete.
                    // Any other response counts as failure and brings up the unknown-message
                    // dialog.
                    val response = request.response as? RequestMessages.ResponseMessage
                    if (response != null) {
                        // The scheduled poll is cancelled here, and a fresh five-second poll is
                        // posted at the end of this method.
                        handler?.removeCallbacksAndMessages(null)
                        // The single message is wrapped in a one-element ResponseMessages, so the
                        // shared storage path below saves it at once without waiting for the next
                        // poll.
                        request.response = RequestMessages.ResponseMessages().apply {
                            set(listOf(response), "Messages")
                        }
                        when (val container = request.container) {
                            is ContainerMessages -> {
                                // After a feed post the compose screen is closed with the back
                                // command, but only if it is still on top. A chat instead keeps
                                // its screen and clears the text and file fields, with change
                                // notifications so bound views reset.
                                if (container.user?.role == ContainerRole.Feed) {
                                    if (holder.peek() == container) {
                                        model.navigation.backCommand?.execute(null, false)
                                    }
                                } else {
                                    container.newText = null
                                    container.notifyChange("newText", null, null)
                                    container.newFile = null
                                    container.notifyChange("newfile", null, null)
                                }
                            }

                            is ContainerMessageEdit -> {
                                // The edit screen is popped after a save or delete is confirmed.
                                // This assumes it is still the top of the stack.
                                holder.pop()
                            }
                        }
                    } else {
                        // The failure dialog shows only if the screen that sent the request is
                        // still on top.
                        if (request.container == holder.peek()) {
                            showResourceDialog(null, R.string.message_unknown)
                        }
                    }
                }
                val messagesResponse = request.response as? RequestMessages.ResponseMessages
                if (messagesResponse != null) {
                    // The server timestamp is kept so the next poll in onAuthenticated sends it
                    // back.
                    messagesResponse.getDouble("Timestamp")?.let { timestamp ->
                        saveSetting(SettingKey.MessagesTimestamp, timestamp.toString())
                    }
                    val received = messagesResponse["Messages"] as? List<*>
                    if (received != null && received.isNotEmpty()) {
                        // The top container decides which incoming messages force a refresh. Each
                        // cast is null unless the top container has that type.
                        val messagesContainer = holder.peek() as? ContainerMessages
                        val feed = holder.peek() as? ContainerFeed
                        val inbox = holder.peek() as? ContainerInbox
                        // Tracks which senders and receivers appeared with kept or deleted
                        // messages in this batch, so their MessagesInbox rows can be added or
                        // pruned after the loop.
                        val keptSenders = mutableSetOf<Int>()
                        val deletedSenders = mutableSetOf<Int>()
                        val deletedReceivers = mutableSetOf<String>()
                        val keptReceivers = mutableSetOf<String>()
                        var isUpdated = false
                        // Walks the same list checked just above, so the !! cannot fail here.
                        // Every element is expected to be a ResponseMessage; anything else throws
                        // on the cast.
                        for (item in (messagesResponse["Messages"] as? List<*>)!!) {
                            val message = item as RequestMessages.ResponseMessage
                            // role 3 marks messages posted to the feed
                            val receiverRoleId = message.getInt("ReceiverRoleId")
                            // A non-feed message, or any message when the feed is not on top,
                            // marks the screen updated if it is addressed to the open
                            // conversation's user, sent by that user, or the inbox is on top. A
                            // feed message with the feed on top always marks it. For example, a
                            // feed post arriving while a chat is open does not refresh the chat.
                            if (receiverRoleId == null || receiverRoleId != ContainerRole.Feed.code || feed == null) {
                                if (messagesContainer?.user?.nodeId == message.getReceiver()) {
                                    isUpdated = true
                                } else if (messagesContainer?.user?.id == message.getInt("Sender") || inbox != null) {
                                    isUpdated = true
                                }
                            } else {
                                isUpdated = true
                            }
                            // A deleted message loses its Messages row and its unread marker. Its
                            // sender and receiver are recorded so their inbox rows can be pruned
                            // later.
                            if (message.getBoolean("IsDeleted")) {
                                // Sender must be present on every response message, deleted or
                                // kept. A null from getInt throws at this !!.
                                deletedSenders += message.getInt("Sender")!!
                                message.getReceiver()?.let { deletedReceivers += it }
                                database.deleteRows("Messages", ValuesBuilder().apply {
                                    where(message.getIdentifier(), "identifier")
                                })
                                database.deleteRows("MessagesUnreads", ValuesBuilder().apply {
                                    where(message.getInt("Sender"), "senderId")
                                    where(message.getIdentifier(), "messageIdentifier")
                                })
                            } else {
                                keptSenders += message.getInt("Sender")!!
                                message.getReceiver()?.let { keptReceivers += it }
                                // role 4 marks notification senders
                                val senderRoleId = message.getInt("SenderRoleId")
                                // Because && binds tighter than ||, the condition reads
                                // (senderRoleId is 4) or (the receiver is the current user's node
                                // id). Such messages become unread only when MessagesReads has no
                                // row for this identifier and user, so a message already read on
                                // this device stays read when it comes in again.
                                if (senderRoleId != null && senderRoleId == 4 || message.getReceiver() == model.user.nodeId) {
                                    if (database.countRows("MessagesReads", ValuesBuilder().apply {
                                            where(message.getIdentifier(), "identifier")
                                            where(model.user.id, "userId")
                                        }) == 0) {
                                        // The where term is the match column for the upsert. A
                                        // repeated message updates its existing unread row instead
                                        // of adding a second one.
                                        database.upsert("MessagesUnreads", ValuesBuilder().apply {
                                            put(message.getIdentifier(), "messageIdentifier")
                                            put(message.getInt("Sender"), "senderId")
                                            put(message.getInt("SenderRoleId"), "senderRoleId")
                                            put(message.getDouble("VisibleFrom"), "visibleFrom")
                                            // The identifier is put both optionally and as the
                                            // key, the same pattern used by the other upserts in
                                            // this file; the where term is the match column.
                                            where(message.getIdentifier(), "messageIdentifier")
                                        })
                                    }
                                }
                                // The Data map is stored as a JSON string. refreshContainer turns
                                // it back into the message's extras, which openDeepLink reads.
                                val data = if (message["Data"] as? Map<*, *> != null) {
                                    JsonSerializer().serialize(message["Data"] as? Map<*, *>)
                                } else {
                                    null
                                }
                                database.upsert("Messages", ValuesBuilder().apply {
                                    put(message.getIdentifier(), "identifier")
                                    put(message.getInt("Sender"), "sender")
                                    put(message.getInt("SenderRoleId"), "senderRoleId")
                                    put(message.getReceiver(), "receiver")
                                    put(message.getInt("ReceiverRoleId"), "receiverRoleId")
                                    put(message.getDouble("VisibleFrom"), "visibleFrom")
                                    put(message["Text"] as String?, "text")
                                    put(data, "data")
                                    // Joins the non-blank resource Hash and Extension with a dot:
                                    // "abc" and "jpg" give "abc.jpg", a hash alone gives "abc",
                                    // and neither gives a null column. refreshContainer later
                                    // treats a value ending in ".mp4" as video and anything else
                                    // as an image.
                                    var fileHash: StringBuilder? = null
                                    for (part in arrayOf(
                                        message.getResource()?.get("Hash") as String?,
                                        message.getResource()?.get("Extension") as String?,
                                    )) {
                                        if (!AppUtils.isBlank(part)) {
                                            if (fileHash == null) {
                                                fileHash = StringBuilder()
                                            }
                                            if (fileHash.length > 0) {
                                                fileHash.append(".")
                                            }
                                            fileHash.append(part)
                                        }
                                    }
                                    put(fileHash?.toString(), "fileHash")
                                    put(message.getResource()?.getInt("PixelWidth"), "fileWidth")
                                    put(message.getResource()?.getInt("PixelHeight"), "fileHeight")
                                    where(message.getIdentifier(), "identifier")
                                })
                            }
                        }
                        // A sender with at least one kept message in this batch is dropped from
                        // the deletion candidates and gets a MessagesInbox row; the upsert keyed
                        // on sender stops duplicates.
                        keptSenders.forEach { userIdentifier ->
                            deletedSenders.remove(userIdentifier)
                            database.upsert("MessagesInbox", ValuesBuilder().apply {
                                put(userIdentifier, "sender")
                                where(userIdentifier, "sender")
                            })
                        }
                        // A sender who appeared only with deletions loses the inbox row only when
                        // no Messages rows remain from them. For example, sender 7 with one
                        // deletion and older stored messages keeps the row.
                        deletedSenders.forEach { userIdentifier ->
                            if (database.countRows("Messages", ValuesBuilder().apply {
                                    where(userIdentifier, "sender")
                                }) == 0) {
                                database.deleteRows("MessagesInbox", ValuesBuilder().apply {
                                    where(userIdentifier, "sender")
                                })
                            }
                        }
                        // The same keep-or-prune logic applies to receivers, keyed on the receiver
                        // node id column.
                        keptReceivers.forEach { receiver ->
                            deletedReceivers.remove(receiver)
                            database.upsert("MessagesInbox", ValuesBuilder().apply {
                                put(receiver, "receiver")
                                where(receiver, "receiver")
                            })
                        }
                        deletedReceivers.forEach { receiver ->
                            if (database.countRows("Messages", ValuesBuilder().apply {
                                    where(receiver, "receiver")
                                }) == 0) {
                                database.deleteRows("MessagesInbox", ValuesBuilder().apply {
                                    where(receiver, "receiver")
                                })
                            }
                        }
                        // Refreshes the top container only when a message in the batch concerns
                        // it. The stack must have a top here, or the !! throws.
                        if (isUpdated) {
                            refreshContainer(holder.peek()!!, false)
                        }
                        // Badges are recalculated after every non-empty batch, since unread rows
                        // may have been added or removed.
                        updateBadges()
                    }
                }
                // Every answered RequestMessages, including failed sends, replaces the handler and
                // posts onAuthenticated after 5000 ms on the main looper. This keeps polling
                // going.
                handler = Handler(Looper.getMainLooper()).apply {
                    postDelayed({
                        onAuthenticated()
                    }, 5000)
                }
            }
        }
    }

    /**
     * Turns a message's extras map into navigation, trying in order: a link target name under key
     * "2", a URI under key "1", a sender whose role is User, then a Feed receiver role. A dry run
     * only reports whether one would apply. It returns false for empty extras or when the user has
     * not finished loading.
     */
    fun openDeepLink(extras: HashMap<String, String>?, dryRun: Boolean): Boolean {
        if (extras.isNullOrEmpty()) return false
        if (model.user.state != LoadState.Completed) return false
        val link = extras["2"]
        if (link != null) {
            if (!dryRun) {
                val target = ContainerLink().apply {
                    setValue("TargetName", link)
                }
                resolveLinkTarget(target, null)
                model.navigation.openCommand?.also { command ->
                    command.execute(target, false)
                }
            }
            return true
        }
        val uri = extras["1"]
        if (uri != null) {
            if (!dryRun) {
                model.navigation.openCommand?.also { command ->
                    command.execute(Uri.parse(uri), false)
                }
            }
            return true
        }
        val senderIdentifier = extras["sender"]
        // toInt throws NumberFormatException if the value is not numeric; a missing key gives null
        // and fromCode receives null.
        val senderRoleId = extras["senderRoleId"]?.toInt()
        // A User-role sender opens a chat with that sender's node id. The chat is pushed only if
        // loadUser succeeds, but the link still counts as handled.
        if (ContainerRole.fromCode(senderRoleId) == ContainerRole.User) {
            if (!dryRun) {
                val user = ContainerUser().apply {
                    nodeId = senderIdentifier
                }
                if (loadUser(user)) {
                    model.containerStack.push(dataSource.wrapContainer(ContainerChat().apply {
                        this.user = user
                    }))
                }
            }
            return true
        }
        val receiverRoleId = extras["receiverRoleId"]?.toInt()
        // A message posted to the feed opens the feed through the navigation open command with a
        // Feed link.
        if (ContainerRole.fromCode(receiverRoleId) == ContainerRole.Feed) {
            if (!dryRun) {
                model.navigation.openCommand?.also { command ->
                    command.execute(ContainerLink().apply {
                        linkType = LinkType.Feed
                    }, false)
                }
            }
            return true
        }
        return false
    }

    /**
     * Validates a message and then either uploads its local file or queues it as a
     * RequestMessages. It returns false when the recipient has no node id and is not the feed, or
     * when the text is blank and there is no local file; a dry run stops after these checks. When
     * the upload starts, it returns whether the upload could be started.
     */
    fun sendMessage(message: ContainerMessage, container: Any?, dryRun: Boolean): Boolean {
        if (message.recipient?.nodeId == null) {
            if (message.recipient?.role != ContainerRole.Feed) {
                return false
            }
        }
        // trimOrNull(...)?.isEmpty() != false holds for null, empty or whitespace-only text. For
        // example, "   " with no temp file is rejected.
        if (AppUtils.trimOrNull(message.text)?.isEmpty() != false && message.file?.tempFile == null) return false
        if (!dryRun) {
            // Busy is owned by this controller and cleared when the answer arrives, when an upload
            // fails, or when the upload finishes without a resource.
            if (model.busy?.owner != this) {
                model.busy = BusyState(this@MessagesController)
            }
            val pendingFile = message.file
            // A local file is uploaded first; the message is sent once it has a resource
            if (pendingFile?.tempFile != null && pendingFile.response == null) {
                // The upload-finished command targets this controller, so the ContainerFile branch
                // of onCommand runs afterwards and executes the screen's send command again. On
                // that second pass file.response is set and this branch is skipped.
                if (pendingFile.uploadedCommand == null) {
                    pendingFile.uploadedCommand = Command(this@MessagesController, pendingFile)
                }
                dataSource.applySupportFlag(pendingFile, true)
                // isValid is true only when an upload command exists and reports that it started.
                val isValid = pendingFile.uploadCommand?.execute(null, false) == true
                dataSource.updateContainer(pendingFile, true)
                if (!isValid) {
                    model.busy = null
                    showResourceDialog(null, R.string.message_unknown)
                }
                return isValid
            }
            // A new message gets a generated identifier and the current time. An edit keeps its
            // identifier and original sent time, so the stored row is overwritten in place.
            val isNew = message.nodeId == null
            val response = RequestMessages.ResponseMessage()
            response.set(if (isNew) generateUuid() else message.nodeId, "Identifier")
            val sentAt = if (isNew) Date() else message.sentAt!!
            // Times go out as fractional Unix seconds. VisibleFrom is copied from CreatedOn, so
            // the message is visible at once.
            response.set(sentAt.time / 1000.0, "CreatedOn")
            response.set(response.getDouble("CreatedOn"), "VisibleFrom")
            // recipient, its role and the current user's role must all be set at this point, or
            // the !! throws. Feed posts meet this through the Feed role on a recipient with no
            // node id.
            response.set(message.recipient!!.nodeId, "Receiver")
            response.set(message.recipient!!.role!!.code, "ReceiverRoleId")
            response.set(model.user.id, "Sender")
            response.set(model.user.role!!.code, "SenderRoleId")
            response.set(message.text?.trim(), "Text")
            message.file?.also { file ->
                when {
                    // An uploaded file reuses the server resource. Otherwise a file loaded from
                    // the database, whose mimeType holds the stored fileHash string, is sent again
                    // as a resource with that string as Hash plus its dimensions. A file matching
                    // neither case is sent without a resource.
                    file.response != null -> response.set(file.response, "Resource")
                    file.mimeType != null && file.width != null && file.height != null -> {
                        response.set(FTResponseResource(), "Resource")
                        response.getResource()!!.set(file.mimeType, "Hash")
                        response.getResource()!!.set(file.width, "PixelWidth")
                        response.getResource()!!.set(file.height, "PixelHeight")
                    }
                }
            }
            val request = RequestMessages()
            request.set(response, "Message")
            request.container = container
            // Queuing is the last step. The answer comes back through onRequestAdded or
            // onBeforeRequest once it is in answeredRequests.
            model.pendingRequests.add(request)
        }
        return true
    }

    /**
     * Recomputes the two unread counts: senderRoleId 4 rows for the home screen, when it is on
     * top, and all other unread rows for the Inbox tab's badge. Both count only rows visible
     * within the next minute. A zero count gives the tab a null badge rather than "0".
     */
    fun updateBadges() {
        val home = (model.containerStack.peek() as? ContainerHome)
        if (home != null) {
            home.unreadCount = database.countRows("MessagesUnreads", ValuesBuilder().apply {
                where(4, "senderRoleId")
                where("visibleFrom < ${(Date().time / 1000 + 60)}")
            })
            home.notifyChange("countNotificationsUnread", null, null)
        }
        val navigation = model.navigation
        val tab = navigation.tabs.firstOrNull { (it as? ContainerLink)?.linkType == LinkType.Inbox }
        if (tab != null) {
            val unreads = database.countRows("MessagesUnreads", ValuesBuilder().apply {
                where("senderRoleId != 4")
                where("visibleFrom < ${(Date().time / 1000 + 60)}")
            })
            navigation.badges[tab] = unreads.takeIf { it > 0 }?.toString()
        }
    }

    /**
     * Disposes the commands that applySupportFlag created for each container type. ContainerUser
     * is handled only outside a dry run, matching how its command is created. when takes the first
     * matching branch, so a subtype matching several branches is handled by the earliest one only.
     */
    override fun updateContainer(container: Container, dryRun: Boolean) {
        when (container) {
            is ContainerHome -> {
                container.notificationsCommand?.dispose()
            }

            is ContainerInbox -> {
                container.newChatCommand?.dispose()
            }

            is ContainerFeed -> {
                container.newCommand?.dispose()
            }

            is ContainerMessages -> {
                container.newCommand?.dispose()
            }

            is ContainerMessage -> {
                container.openCommand?.dispose()
                container.menuCommand?.dispose()
                container.redrawCommand?.dispose()
            }

            is ContainerMessageEdit -> {
                container.openCommand?.dispose()
                container.deleteCommand?.dispose()
            }

            is ContainerUser -> {
                if (!dryRun) {
                    container.selectCommand?.dispose()
                }
            }

            is ContainerPhotoboothShare -> {
                container.postCommand?.dispose()
            }
        }
    }

    /**
     * Handles commands created in applySupportFlag. The result says whether the command applies,
     * or whether it ran when dryRun is false. Anything not rejected earlier falls through to true,
     * including commands this method does not recognize.
     */
    override fun onCommand(command: Command, data: Any?, dryRun: Boolean): Boolean {
        val container = command.target
        val holder = model.containerStack
        when (container) {
            is ContainerHome -> {
                if (command == container.notificationsCommand && !dryRun) {
                    // Opening notifications is refused when they are already on top, so repeated
                    // taps do not stack copies.
                    if (holder.peek() is ContainerNotifications) {
                        return false
                    }
                    holder.push(dataSource.wrapContainer(ContainerNotifications().apply {
                        setTitle(context.resources.getString(R.string.container_notifications))
                    }))
                }
            }

            is ContainerInbox -> {
                if (command == container.newChatCommand) {
                    // Starting a chat needs the current user's IsMessagesEnabled metadata to be
                    // exactly "1"; this check also runs in a dry run.
                    if (model.user.getMetadata(ProfileField.IsMessagesEnabled) != "1") {
                        return false
                    }
                    if (!dryRun) {
                        holder.push(dataSource.wrapContainer(ContainerChats().apply {
                            setTitle(context.resources.getString(R.string.container_messages))
                        }))
                    }
                }
            }

            is ContainerFeed -> {
                if (command == container.newCommand && !dryRun) {
                    // The feed compose screen gets a user that has only the Feed role and no node
                    // id. sendMessage accepts this through its Feed exception.
                    holder.push(dataSource.wrapContainer(ContainerMessages().apply {
                        setTitle(context.resources.getString(R.string.container_feed))
                        user = ContainerUser().apply {
                            role = ContainerRole.Feed
                        }
                    }))
                }
            }

            is ContainerMessages -> {
                if (command == container.newCommand) {
                    // A muted conversation, for example a chat where messaging is disabled,
                    // rejects sending even in a dry run.
                    if (container.muted) return false
                    return sendMessage(ContainerMessage().apply {
                        recipient = container.user
                        text = container.newText
                        file = container.newFile
                    }, container, dryRun)
                }
            }

            is ContainerMessage -> {
                if (command == container.openCommand) {
                    container.nodeId ?: return false
                    // Only feed posts open as a comment thread. The pushed ContainerMessages uses
                    // the post's node id as its user's node id with role Container, so it lists
                    // messages whose receiver is that post.
                    if (container.recipient?.role != ContainerRole.Feed) {
                        return false
                    }
                    if (!dryRun) {
                        val message = ContainerMessage().apply {
                            nodeId = container.nodeId
                        }
                        refreshContainer(message, true)
                        message.file = null
                        holder.push(dataSource.wrapContainer(ContainerMessages().apply {
                            setTitle(context.resources.getString(R.string.container_message))
                            user = ContainerUser().apply {
                                nodeId = container.nodeId
                                role = ContainerRole.Container
                            }
                            viewPrevious = true
                        }))
                    }
                } else if (command == container.menuCommand) {
                    // The edit menu is offered only on feed posts written by the current user.
                    if (container.recipient?.role != ContainerRole.Feed) {
                        return false
                    }
                    if (container.sender?.id != model.user.id) {
                        return false
                    }
                    if (!dryRun) {
                        holder.push(dataSource.wrapContainer(ContainerMessageEdit(container)))
                    }
                } else if (command == container.redrawCommand) {
                    // Dismisses a notification preview, but only when it is still an item of the
                    // list on top. Its identifier is added to the comma-separated
                    // NotificationsClosed setting, so "a,b" plus "c" becomes "a,b,c" and an empty
                    // setting becomes just "c". The list is then refreshed, which leaves that
                    // preview out.
                    if (container.kind != MessageType.NotificationPreview) {
                        return false
                    }
                    container.nodeId ?: return false
                    val list = holder.peek() as? ContainerList ?: return false
                    if (!list.items.contains(container)) {
                        return false
                    }
                    if (!dryRun) {
                        var closed: StringBuilder? = null
                        for (part in arrayOf(getSetting(SettingKey.NotificationsClosed), container.nodeId)) {
                            if (!AppUtils.isBlank(part)) {
                                if (closed == null) {
                                    closed = StringBuilder()
                                }
                                if (closed.length > 0) {
                                    closed.append(",")
                                }
                                closed.append(part)
                            }
                        }
                        saveSetting(SettingKey.NotificationsClosed, closed?.toString())
                        refreshContainer(list, false)
                    }
                }
            }

            is ContainerMessageEdit -> {
                // On the edit screen, openCommand sends the edited message again under its
                // existing identifier. deleteCommand queues an IsDeleted message carrying the
                // sender and receiver fields.
                val message = container.message
                if (command == container.openCommand) {
                    return sendMessage(message, container, dryRun)
                }
                if (command == container.deleteCommand) {
                    if (message.nodeId == null) {
                        return false
                    }
                    if (!dryRun) {
                        model.busy = BusyState(this@MessagesController)
                        val response = RequestMessages.ResponseMessage()
                        response.set(message.nodeId, "Identifier")
                        response.set(true, "IsDeleted")
                        val request = RequestMessages()
                        request.set(response, "Message")
                        request.container = container
                        // Depends on request.message returning the ResponseMessage set under
                        // "Message" two lines above; otherwise the !! throws.
                        request.message!!.set(message.sender?.id, "Sender")
                        request.message!!.set(message.sender?.role?.code, "SenderRoleId")
                        request.message!!.set(message.recipient?.nodeId, "Receiver")
                        request.message!!.set(message.recipient?.role?.code, "ReceiverRoleId")
                        model.pendingRequests.add(request)
                    }
                }
            }

            is ContainerFile -> {
                // Runs when an upload finishes. It acts only if the file is the very object being
                // composed on the top screen; other uploads are ignored.
                if (command == container.uploadedCommand) {
                    val messages = holder.peek() as? ContainerMessages
                    val messageEdit = holder.peek() as? ContainerMessageEdit
                    if (container !== messages?.newFile && container !== messageEdit?.message?.file) {
                        return false
                    }
                    if (!dryRun) {
                        // A successful upload retries the send through the screen's own command. A
                        // failed one clears busy and shows the error, because sendMessage returned
                        // without queuing anything.
                        if (container.response != null) {
                            messages?.newCommand?.execute(null, false)
                            messageEdit?.openCommand?.execute(null, false)
                        } else {
                            model.busy = null
                            showResourceDialog(null, R.string.message_unknown)
                        }
                    }
                }
            }

            is ContainerUser -> {
                if (command == container.selectCommand) {
                    // Rejects selecting oneself, an unconfirmed user, or a pair where either side
                    // lacks IsMessagesEnabled "1".
                    if (container.id == model.user.id || !container.confirmed || container.getMetadata(ProfileField.IsMessagesEnabled) != "1" || model.user.getMetadata(ProfileField.IsMessagesEnabled) != "1") {
                        return false
                    }
                    if (!dryRun) {
                        holder.push(dataSource.wrapContainer(ContainerChat().apply {
                            setTitle(AppUtils.formatUserName(container))
                            user = container
                            viewPrevious = true
                        }))
                    }
                }
            }

            is ContainerPhotoboothShare -> {
                if (command == container.postCommand) {
                    if (container.file?.tempFile == null) {
                        return false
                    }
                    if (!dryRun) {
                        // The photobooth file is copied under a new UUID name in the same folder,
                        // so the compose screen owns its own file. copyTo throws if the target
                        // already exists.
                        val originalTempFile = container.file!!.tempFile!!
                        val copiedFile = File(originalTempFile.parentFile, "${generateUuid()}.${originalTempFile.extension}")
                        originalTempFile.copyTo(copiedFile)
                        val newFileContainer = ContainerFile().apply {
                            tempFile = copiedFile
                        }
                        holder.push(dataSource.wrapContainer(ContainerMessages().apply {
                            setTitle(context.resources.getString(R.string.container_feed))
                            user = ContainerUser().apply {
                                role = ContainerRole.Feed
                            }
                            newFile = newFileContainer
                            notifyChange("newfile", null, null)
                        }))
                    }
                }
            }
        }
        return true
    }

    /**
     * Rebuilds container contents from the database. Any list first gets a fresh notification
     * preview after each ContainerNotifications child. Then the container type decides what is
     * loaded: feed posts, notifications, inbox users, a conversation, or the full fields of a
     * single message.
     */
    override fun refreshContainer(container: Container, dryRun: Boolean) {
        if (container is ContainerList) {
            // items is replaced with new lists rather than changed in place, so this loop keeps
            // iterating the list it started with.
            for (child in container.items) {
                if (child !is ContainerNotifications) {
                    continue
                }
                // The notifications entry is hidden and its previous preview removed, so at most
                // one preview per entry is left after this pass.
                child.hidden = true
                container.items.firstOrNull { it.owner == child }?.also { message ->
                    container.items = container.items.toMutableList().also {
                        it.remove(message)
                    }
                    container.notifyChange("containers", null, null)
                }
                val unreads = mutableSetOf<String>().also { result ->
                    database.query("MessagesUnreads", ValuesBuilder().apply {
                        where(4, "senderRoleId")
                        select("messageIdentifier")
                    }).forEach { result += it.getAsString("messageIdentifier") }
                }
                val identifiers = mutableSetOf<String>().also { result ->
                    getSetting(SettingKey.NotificationsClosed)?.split(",")?.forEach { result += it }
                }
                // Messages are in descending order, so the first match is the newest notification
                // that is still unread and not in the closed list.
                val notification = queryMessages(senderRoleIdentifier = 4, ascending = false, classType = ContainerMessage::class.java).filter { message ->
                    val identifier = message.nodeId
                    identifier != null && identifier in unreads && message.nodeId !in identifiers
                }.firstOrNull()
                if (notification != null) {
                    notification.owner = child
                    notification.kind = MessageType.NotificationPreview
                    // The preview goes directly after its notifications entry, at an index taken
                    // from the current items.
                    val index = container.items.indexOf(child)
                    container.items = container.items.toMutableList().also {
                        it.add(index + 1, dataSource.wrapContainer(notification))
                    }
                    container.notifyChange("containers", null, null)
                }
            }
        }
        when (container) {
            is ContainerHome -> updateBadges()

            is ContainerFeed -> {
                container.items = queryMessages(receiverRoleIdentifier = ContainerRole.Feed.code, ascending = false, classType = ContainerMessage::class.java)
                container.notifyChange("containers", null, null)
            }

            is ContainerNotifications -> {
                // The full notification list is loaded only outside a dry run.
                if (!dryRun) {
                    container.items = queryMessages(senderRoleIdentifier = 4, ascending = false, classType = ContainerMessage::class.java)
                    container.notifyChange("containers", null, null)
                }
            }

            is ContainerInbox -> {
                // Builds the inbox from MessagesInbox rows. Rows naming the current user on either
                // side are skipped. Each remaining sender or receiver becomes one entry if a
                // conversation exists and the user loads with role User or Concierge. The map is
                // keyed by user id, so a sender row and a receiver row for the same person
                // collapse into one entry.
                val inboxUsers = linkedMapOf<Int, ContainerInboxUser>()
                database.query("MessagesInbox", ValuesBuilder()).forEach { values ->
                    val receiverNodeId = values.getAsString("receiver")
                    if (receiverNodeId == model.user.nodeId) {
                        return@forEach
                    }
                    val senderUserIdentifier = values.getAsInteger("sender")
                    if (senderUserIdentifier == model.user.id) {
                        return@forEach
                    }
                    val messages = queryMessages(senderUserIdentifier = senderUserIdentifier, receiverUserIdentifier = receiverNodeId, classType = ContainerMessage::class.java)
                    if (messages.isNotEmpty()) {
                        val user = ContainerInboxUser().apply {
                            id = senderUserIdentifier
                            nodeId = receiverNodeId
                        }
                        if (loadUser(user)) {
                            if (inboxUsers[user.id!!] == null) {
                                val role = user.role
                                if (role == ContainerRole.User || role == ContainerRole.Concierge) {
                                    inboxUsers[user.id!!] = user
                                    // queryMessages returns ascending order by default, so the
                                    // last element is the newest message of the conversation.
                                    user.lastMessage = messages.last()
                                }
                            }
                        }
                    }
                }
                // Conversations are ordered by their newest message, most recent first.
                val users = inboxUsers.values.sortedByDescending { it.lastMessage?.sentAt }.toMutableList()
                database.findFirst("Users", ValuesBuilder().apply {
                    where(ContainerRole.Concierge.code, "roleId")
                    where(true, "isConfirmed")
                    select("id")
                })?.also { values ->
                    val userIdentifier = values.getAsInteger("id")
                    // The confirmed concierge goes to the top even without a conversation, unless
                    // it is already listed.
                    if (userIdentifier == null || inboxUsers[userIdentifier] == null) {
                        val user = ContainerInboxUser().apply {
                            id = userIdentifier
                        }
                        if (loadUser(user)) {
                            users.add(0, user)
                        }
                    }
                }
                model.navigation.openCommand?.also { command ->
                    if (command.execute(ContainerLink().apply {
                            linkType = LinkType.Chatbot
                        }, true)) {
                        // role 8 is the chatbot user
                        database.findFirst("Users", ValuesBuilder().apply {
                            where(ContainerRole.Chatbot.code, "roleId")
                            where(true, "isConfirmed")
                            select("id")
                        })?.also { values ->
                            val user = ContainerInboxUser().apply {
                                id = values.getAsInteger("id")
                            }
                            user.lastMessage = ContainerMessage().apply {
                                text = context.resources.getString(R.string.inbox_request)
                            }
                            if (loadUser(user)) {
                                users.add(0, user)
                            }
                        }
                    }
                }
                users.forEach { item ->
                    dataSource.wrapContainer(item)
                    // Each last message is refreshed in dry-run mode to load its text and sender.
                    // The chatbot placeholder has no node id, so it keeps its prompt text.
                    item.lastMessage?.also { refreshContainer(it, true) }
                }
                container.items = users
                container.notifyChange("containers", null, null)
            }

            is ContainerInboxUser -> {
                // The unread count per inbox user counts rows from that sender visible within the
                // next minute; here the cutoff is computed in fractional seconds.
                container.unreadCount = database.countRows("MessagesUnreads", ValuesBuilder().apply {
                    where(container.id, "senderId")
                    where("visibleFrom < ${(Date().time / 1000.0 + 60)}")
                })
            }

            is ContainerMessages -> {
                container.user?.also { user ->
                    val role = user.role
                    if (role != ContainerRole.Feed) {
                        // ascending follows viewPrevious, so chats and threads opened with it list
                        // oldest first. Chats build ContainerChatMessage items so pinned can be
                        // set on them.
                        container.items = queryMessages(receiverUserIdentifier = user.nodeId, receiverRoleIdentifier = role?.code, ascending = container.viewPrevious, classType = when (container) {
                            is ContainerChat -> ContainerChatMessage::class.java

                            else -> ContainerMessage::class.java
                        })
                        container.notifyChange("containers", null, null)
                    }
                }
            }

            is ContainerMessage -> {
                // Fills a message from its Messages row: sender and recipient users, time, text,
                // extras and file. The comment count and commented flag are computed even when no
                // row is found.
                container.nodeId?.also { identifier ->
                    database.findFirst("Messages", ValuesBuilder().apply {
                        where(identifier, "identifier")
                    })?.also { values ->
                        val sender = dataSource.wrapContainer(ContainerUser().apply {
                            this.id = values.getAsInteger("sender")
                        }) as ContainerUser
                        container.sender = sender
                        loadUser(sender)
                        val recipient = dataSource.wrapContainer(ContainerUser().apply {
                            nodeId = values.getAsString("receiver")
                        }) as ContainerUser
                        container.recipient = recipient
                        // A recipient that cannot be loaded as a user, such as a feed or a post,
                        // takes its role from receiverRoleId, falling back to Unknown.
                        if (!loadUser(recipient)) {
                            container.recipient!!.role = ContainerRole.fromCode(values.getAsInteger("receiverRoleId")) ?: ContainerRole.Unknown
                        }
                        container.sentAt = Date((values.getAsDouble("visibleFrom") * 1000L).toLong())
                        container.text = values.getAsString("text")
                        val recipientUser = container.recipient
                        // Metadata placeholders are replaced only in messages addressed to the
                        // current user or to no node id.
                        if (recipientUser?.nodeId != null) {
                            if (recipientUser.nodeId == model.user.nodeId) {
                                container.text = replaceMetadataPlaceholders(container.text)
                            }
                        } else {
                            container.text = replaceMetadataPlaceholders(container.text)
                        }
                        // Extras are cleared and then refilled from the Data JSON, with every
                        // value stored through toString, so a stale entry from a previous load
                        // cannot remain.
                        container.extras.also { extras ->
                            extras.clear()
                            values.getAsString("data")?.also { data ->
                                (JsonSerializer().deserialize(data, Map::class.java) as Map<*, *>?)?.entries?.forEach { entry ->
                                    extras[entry.key as String] = entry.value.toString()
                                }
                            }
                        }
                        values.getAsString("fileHash")?.also { hash ->
                            val file = ContainerFile()
                            container.file = file
                            // The stored file string decides the type: "clip.mp4" is a video,
                            // "abc.jpg" or a bare hash is an image. The whole string is kept in
                            // mimeType.
                            file.source = if (hash.endsWith(".mp4")) {
                                FileType.Video
                            } else {
                                FileType.Image
                            }
                            container.file!!.mimeType = hash
                            container.file!!.width = values.getAsInteger("fileWidth")
                            container.file!!.height = values.getAsInteger("fileHeight")
                            dataSource.wrapContainer(container.file!!) as ContainerFile
                        }
                    }
                    // commentCount counts the replies whose receiver is this message's node id.
                    // commented is set when this user has replied to it.
                    container.commentCount = database.countRows("Messages", ValuesBuilder().apply {
                        where(container.nodeId, "receiver")
                    })
                    container.commented = database.countRows("Messages", ValuesBuilder().apply {
                        where(container.nodeId, "receiver")
                        where(model.user.id, "sender")
                    }) > 0
                    (container as? ContainerChatMessage)?.pinned = container.sender?.id == model.user.id
                }
            }
        }
    }

    /**
     * Marks a message read when it is bound to a view, except notification previews. Binding drops
     * its unread row, records a MessagesReads row for this user, removes it from
     * NotificationsClosed and updates badges. For example, closed "a,b,c" becomes "a,c" after
     * binding b.
     */
    override fun bindContainer(container: Container, dryRun: Boolean) {
        when (container) {
            is ContainerMessage -> {
                if (container.kind != MessageType.NotificationPreview) {
                    container.nodeId?.also { nodeId ->
                        database.deleteRows("MessagesUnreads", ValuesBuilder().apply {
                            where(nodeId, "messageIdentifier")
                        })
                        database.upsert("MessagesReads", ValuesBuilder().apply {
                            put(container.nodeId, "identifier")
                            put(model.user.id, "userId")
                            where(container.nodeId, "identifier")
                            where(model.user.id, "userId")
                        })
                        getSetting(SettingKey.NotificationsClosed)?.also { identifiers ->
                            saveSetting(SettingKey.NotificationsClosed, identifiers.split(",").toMutableList().also { result ->
                                result.remove(container.nodeId)
                            }.joinToString(","))
                        }
                        updateBadges()
                    }
                }
            }
        }
    }

    /**
     * Handles navigation events for links, users, messages and chats. The result says whether the
     * event was handled, or would be when dryRun is true.
     */
    override fun handleEvent(container: Container?, data: Any?, dryRun: Boolean): Boolean {
        val holder = model.containerStack
        when (container) {
            is ContainerLink -> when (container.linkType) {
                LinkType.Feed -> {
                    // Already on the feed means nothing to do. If a feed is lower in the stack,
                    // everything above it is popped. Otherwise navigation is reset and a new feed
                    // is pushed.
                    if (holder.peek() is ContainerFeed) {
                        return false
                    }
                    if (!dryRun) {
                        (holder.firstOrNull { it is ContainerFeed })?.also { feed ->
                            while (holder.peek() != feed) {
                                holder.pop()
                            }
                            return true
                        }
                        model.navigation.resetCommand?.execute(null, false)
                        holder.push(dataSource.wrapContainer(ContainerFeed().apply {
                            setTitle(container.title)
                        }))
                    }
                    return true
                }

                LinkType.FeedPost -> {
                    if (!dryRun) {
                        // Unless the feed compose screen is already on top, a temporary feed gets
                        // its commands, runs newCommand to push the compose screen, and then has
                        // them disposed. The event always counts as handled.
                        if ((holder.peek() as? ContainerMessages)?.user?.role != ContainerRole.Feed) {
                            ContainerFeed().also { feed ->
                                applySupportFlag(feed, false)
                                feed.newCommand?.execute(null, false)
                                updateContainer(feed, false)
                            }
                        }
                    }
                    return true
                }

                LinkType.Inbox -> {
                    // Same reuse rule as the feed: pop back to an existing inbox, otherwise push a
                    // new one, but without resetting navigation.
                    if (holder.peek() is ContainerInbox) {
                        return false
                    }
                    if (!dryRun) {
                        (holder.firstOrNull { it is ContainerInbox })?.also { inbox ->
                            while (holder.peek() != inbox) {
                                holder.pop()
                            }
                            return true
                        }
                        holder.push(dataSource.wrapContainer(ContainerInbox().apply {
                            setTitle(container.title)
                        }))
                    }
                    return true
                }

                LinkType.Concierge -> {
                    // Finds the confirmed concierge. A dry run only reports that one exists. A
                    // real call loads the user and goes through the ContainerChatUser branch below
                    // to open the chat. It returns false when no concierge id is found.
                    database.findFirst("Users", ValuesBuilder().apply {
                        where(ContainerRole.Concierge.code, "roleId")
                        where(true, "isConfirmed")
                        select("id")
                    })?.also { values ->
                        values.getAsInteger("id")?.let { userIdentifier ->
                            if (!dryRun) {
                                val user = ContainerChatUser().apply {
                                    id = userIdentifier
                                }
                                if (loadUser(user)) {
                                    return handleEvent(user, null, false)
                                }
                            }
                            return true
                        }
                    }
                    return false
                }

                else -> {
                    return false
                }
            }

            is ContainerInboxUser, is ContainerChatUser -> {
                // Users from the inbox or the concierge lookup open as a chat with viewPrevious
                // set, going through the navigation open command instead of pushing directly.
                if (!dryRun) {
                    val user = container as ContainerUser
                    val chat = ContainerChat().apply {
                        setTitle(AppUtils.formatUserName(user))
                        this.user = user
                        viewPrevious = true
                    }
                    model.navigation.openCommand?.execute(chat, false)
                }
                return true
            }

            is ContainerMessage -> {
                // A tapped message first tries its extras as a deep link. An unhandled
                // notification preview falls back to the full notifications screen.
                container.nodeId ?: return false
                val handled = openDeepLink(container.extras, dryRun)
                if (!handled && container.kind == MessageType.NotificationPreview) {
                    if (!dryRun) {
                        holder.push(dataSource.wrapContainer(ContainerNotifications().apply {
                            setTitle(context.resources.getString(R.string.container_notifications))
                        }))
                    }
                    return true
                }
                return handled
            }

            is ContainerChat -> {
                // A chat with a user reports the event as handleable only in a dry run; a real
                // call returns false.
                container.user ?: return false
                return dryRun
            }

            else -> {
                return false
            }
        }
    }

    /**
     * Creates the Command objects that onCommand handles and that updateContainer disposes, all
     * targeting this controller. ContainerUser gets its select command only outside a dry run.
     */
    override fun applySupportFlag(container: Container, dryRun: Boolean) {
        when (container) {
            is ContainerHome -> {
                container.notificationsCommand = Command(this, container)
            }
            is ContainerInbox -> {
                container.newChatCommand = Command(this, container)
                container.newIcon = Icons.CommentPlus
                container.newText = context.resources.getString(R.string.inbox_new)
            }
            is ContainerFeed -> {
                container.newCommand = Command(this, container)
            }
            is ContainerMessages -> {
                container.newCommand = Command(this, container)
                if (container is ContainerChat) {
                    // A chat stays muted once muted, and is also muted whenever the current user's
                    // IsMessagesEnabled is not "1".
                    container.muted = container.muted || model.user.getMetadata(ProfileField.IsMessagesEnabled) != "1"
                }
            }
            is ContainerMessage -> {
                container.openCommand = Command(this, container)
                container.menuCommand = Command(this, container)
                container.redrawCommand = Command(this, container)
            }
            is ContainerMessageEdit -> {
                container.openCommand = Command(this, container)
                container.deleteCommand = Command(this, container)
            }
            is ContainerUser -> {
                if (!dryRun) {
                    container.selectCommand = Command(this, container)
                }
            }
            is ContainerPhotoboothShare -> {
                container.postCommand = Command(this, container)
            }
        }
    }

    /**
     * Every added request goes through onBeforeRequest. The cast throws for anything that is not a
     * RequestBase.
     */
    override fun onRequestAdded(collection: RequestCollection, request: Any?) {
        onBeforeRequest(collection, request as RequestBase)
    }

    /**
     * Badges are recalculated when authentication changes and when the navigation tabs change,
     * since the inbox badge attaches to a tab.
     */
    override fun propertyChange(event: PropertyChangeEvent?) {
        super.propertyChange(event)
        when (event?.source) {
            model.user -> {
                when (event.propertyName) {
                    "isAuthenticated" -> {
                        updateBadges()
                    }
                }
            }

            model.navigation -> {
                when (event.propertyName) {
                    "tabs" -> {
                        updateBadges()
                    }
                }
            }
        }
    }

    override fun handleBack(extras: HashMap<*, *>?): Boolean {
        // Only extras carrying a sender are taken over here. Once they are, the method reports
        // true even if openDeepLink found nothing to open.
        if (extras?.get("sender") == null) {
            return false
        }
        openDeepLink(extras as HashMap<String, String>, false)
        return true
    }
}
