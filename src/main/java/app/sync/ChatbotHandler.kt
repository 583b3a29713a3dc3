/*
 * Drives a scripted chatbot conversation inside a chat container and keeps its sessions and
 * answers in local tables that are queued for server sync. handleEvent picks or checks a
 * conversation and pushes a chat with a fresh session identifier. applySupportFlag then attaches
 * the bot user and calls advanceConversation, which posts one step at a time and records what it
 * has shown in the chat's participants set. Message commands come back through onCommand, which
 * stores answers in ChatbotSessions and ChatbotAnswers, writes matching rows to the two sync
 * tables and advances again. onAuthenticated batches those sync rows into one RequestChatbot, and
 * onBeforeRequest deletes the sent rows on success, imports unknown server sessions and queues any
 * rows left over.
 */
package app.sync

import app.core.Command
import app.storage.RequestCollection
import container.Container
import com.alsator.template.valueObjects.LinkType
import android.content.ContentValues
import android.content.Context
import app.core.AppUtils
import com.alsator.template.valueObjects.ContainerRole
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.valueObjects.AnswerType
import com.alsator.template.valueObjects.ContainerChat
import com.alsator.template.valueObjects.ContainerChatbot
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestChatbot
import java.util.Date
import kotlin.random.Random

/**
 * The four constructor arguments go straight to SyncHandler, and the methods below work through
 * its model, database and dataSource.
 */
internal class ChatbotHandler(
    model: AppState,
    database: DatabaseHelper,
    context: Context,
    dataSource: ContainerListener
) : SyncHandler(model, database, context, dataSource) {
    // region Methods: Private

    private fun isConversationAvailable(conversation: ContainerChatbot.Conversation): Boolean {
        // Confirm conversation is available
        val date = Date()
        // A conversation is unavailable when its createdAt lies after now or its updatedAt lies
        // before now. A missing date gives 0 and passes both checks; for example, an updatedAt one
        // second in the past fails the second test.
        if (conversation.createdAt?.value?.compareTo(date) ?: 0 > 0) {
            return false
        }
        if (conversation.updatedAt?.value?.compareTo(date) ?: 0 < 0) {
            return false
        }
        // An open conversation is offered only until any ChatbotSessions row refers to it.
        // onCommand writes that row on the first answer, so a conversation that was opened but
        // never answered stays available. Closed conversations skip this check and can be shown
        // again.
        if (!conversation.closed) {
            val values = ValuesBuilder()
            values.where(conversation.nodeId, "identifierConversation")
            if (database.countRows("ChatbotSessions", values) > 0) {
                return false
            }
        }

        // Everything was fine
        return true
    }

    /**
     * Each call adds at most one step to the chat: a bot message, a media message, the set of
     * answer choices, or the echo of a stored answer followed by a recursive call. It replays the
     * conversation from the first message, using the participants set to skip what was already
     * posted and this session's ChatbotAnswers rows to follow the chosen branches. Because of this
     * it can be called repeatedly without posting items twice.
     */
    private fun advanceConversation(uiContainer: ContainerChatbotChat) {
        // Go to the next message in the conversation
        if (model.containerStack.peek() !== uiContainer) {
            // Only the chat on top of the stack is advanced; a chat covered by another container
            // is left unchanged.
            return
        }
        val uiContainerConversation = uiContainer.conversation ?: return
        var uiContainerMessage: ContainerChatbot.Message?
        var uiContainerEntity: ContainerLink

        val messageAll = uiContainerConversation.messages
        // A conversation without messages posts nothing and its session is not closed.
        if (messageAll.isEmpty()) {
            return
        }
        uiContainerMessage = messageAll.first()
        // uiContainerEntity is the node being walked and becomes an Answer once a branch is
        // followed. uiContainerMessage stays the last Message seen and supplies the answers list.
        uiContainerEntity = uiContainerMessage

        val values = ValuesBuilder()
        values.where(uiContainer.sessionIdentifier, "identifierSession")

        // Maps message identifier to this session's stored answer row; if a message has several
        // rows, the last one returned by the query wins.
        val answerRowMap: MutableMap<String?, ContentValues> = LinkedHashMap()
        for (answerRow: ContentValues in database.query("ChatbotAnswers", values)) {
            answerRowMap[answerRow.getAsString("identifierMessage")] = answerRow
        }

        // Iterate all messages from the first until finding a question
        while (true) {
            // Check if the message was answered
            if (uiContainer.participants.contains(uiContainerEntity.nodeId)) {
                // If it is a media, check if that media was already posted
                val mediaType = uiContainerEntity.file?.mimeType
                // A media message is posted in two calls: first its text, then its file. The file
                // is tracked by the key nodeId plus mime type, so "m1" and "image/png" give
                // "m1image/png".
                if (mediaType != null) {
                    if (!uiContainer.participants.contains(uiContainerEntity.nodeId + mediaType)) {
                        // This message was not answered yet
                        uiContainer.participants.add(uiContainerEntity.nodeId + mediaType)
                        val chatMessage = ContainerChatbotMessage()
                        chatMessage.sender = uiContainer.chatbotUser
                        chatMessage.file = uiContainerEntity.file
                        chatMessage.answered = true
                        uiContainer.items = uiContainer.items + dataSource.wrapContainer(chatMessage)
                        uiContainer.notifyChange("containers", null, null)
                        return
                    }
                }

                // Check if the message contains answers
                val answerAll: List<ContainerChatbot.Answer> = uiContainerMessage?.answers ?: listOf()
                var answerRow: ContentValues?
                if (answerAll.isNotEmpty()) {
                    // A null row means the question is still open, so every answer is posted as a
                    // pinned message holding selectedAnswer. That field later lets onCommand and
                    // the trimming below recognise these messages as choices.
                    answerRow = answerRowMap[uiContainerEntity.nodeId]
                    if (answerRow == null) {
                        // This message was not answered yet
                        for (answerEntity: ContainerChatbot.Answer in answerAll) {
                            val chatMessage = ContainerChatbotMessage()
                            chatMessage.pinned = true
                            chatMessage.text = answerEntity.getValue("Text")
                            chatMessage.selectedAnswer = answerEntity
                            uiContainer.items = uiContainer.items + dataSource.wrapContainer(chatMessage)
                            uiContainer.notifyChange("containers", null, null)
                        }
                        return
                    } else {
                        // Get the answer entity
                        val chosenAnswer = answerAll.find { answer -> answer.nodeId == answerRow.getAsString("identifierAnswer") }
                        // If the stored identifierAnswer matches none of this message's answers,
                        // the loop breaks and the session is closed after it.
                        if (chosenAnswer != null) {
                            // The first time a stored answer is seen, its node id is recorded, the
                            // choices left at the end of items are removed and the stored value is
                            // echoed. The recursive call then walks again from the first message
                            // and moves past this branch.
                            if (!uiContainer.participants.contains(chosenAnswer.nodeId)) {
                                // This message was not answered yet, but the answer matches
                                uiContainer.participants.add(chosenAnswer.nodeId)
                                while (true) {
                                    // Removes items from the end until the last one is not a
                                    // ContainerChatbotMessage with a selectedAnswer. For example,
                                    // three choices posted after a question are dropped and the
                                    // question itself stays.
                                    if ((uiContainer.items.lastOrNull() as? ContainerChatbotMessage)?.selectedAnswer == null) {
                                        break
                                    }
                                    uiContainer.items = uiContainer.items.dropLast(1)
                                    uiContainer.notifyChange("containers", null, null)
                                }
                                val chatMessage = ContainerChatbotMessage()
                                chatMessage.pinned = true
                                chatMessage.text = answerRow.get("value") as? String
                                uiContainer.items = uiContainer.items + dataSource.wrapContainer(chatMessage)
                                uiContainer.notifyChange("containers", null, null)

                                // Process again
                                advanceConversation(uiContainer)
                                return
                            }

                            // Continue from the chosen answer
                            uiContainerEntity = chosenAnswer
                        } else {
                            // The stored answer is not part of the message
                            break
                        }
                    }
                }

                // Try going to the next message
                val messageNext = uiContainerEntity.container as? ContainerChatbot.Message
                // The follow-up node is read from container, for messages and answers alike. The
                // walk continues only while that follow-up belongs to the same conversation;
                // otherwise the conversation has ended.
                if (messageNext != null && messageNext.conversation === uiContainerConversation) {
                    uiContainerEntity = messageNext
                    uiContainerMessage = messageNext
                    continue
                }

                // Close the conversation
                closeSession(uiContainer)

                // Call the command from the session
                if (uiContainer === model.containerStack.peek()) {
                    // At the end, a node whose link type is not Unknown is opened through
                    // openCommand. If its container is not a message of this conversation, the
                    // chat's own command runs first. Nothing runs when the chat is no longer on
                    // top.
                    if (uiContainer.conversation != null && uiContainerEntity.linkType != LinkType.Unknown) {
                        // Execute the command from the containing entity
                        val uiContainerEntityMessage = uiContainerEntity.container as? ContainerChatbot.Message
                        if (uiContainerEntityMessage?.conversation !== uiContainer.conversation) {
                            // Execute the conversation command
                            uiContainer.command?.execute(null, false)
                        }

                        // Execute the link command
                        model.navigation.openCommand?.execute(uiContainerEntity, false)
                    }
                }
                return
            } else {
                // This message was not answered yet
                uiContainer.participants.add(uiContainerEntity.nodeId)
                // An unseen node is recorded and its Text, after placeholder replacement, is
                // posted as an answered bot message; the next call resumes past it.
                val chatMessage = ContainerChatbotMessage()
                chatMessage.sender = uiContainer.chatbotUser
                chatMessage.text = replaceMetadataPlaceholders(uiContainerEntity.getValue("Text"))
                chatMessage.answered = true
                uiContainer.items = uiContainer.items + dataSource.wrapContainer(chatMessage)
                uiContainer.notifyChange("containers", null, null)
                return
            }
        }

        // Close the conversation
        closeSession(uiContainer)
    }

    /**
     * This stamps the session's end time, in seconds since the epoch as a Double, and queues a
     * sync row. Without a session identifier, or for a session that has already ended, nothing
     * happens, and the sync is not tried either.
     */
    private fun closeSession(uiContainer: ContainerChatbotChat) {
        // Update the session
        val sessionId = uiContainer.sessionIdentifier ?: return
        val sessionFilter = ValuesBuilder()
        sessionFilter.where(sessionId, "identifier")
        val sessionRow = database.findFirst("ChatbotSessions", sessionFilter)
        // Only a row that already has endedOn returns early. When no row exists, nothing is
        // written but the sync below is still tried.
        if (sessionRow?.get("endedOn") != null) return
        if (sessionRow != null) {
            val values = ValuesBuilder()
            // All existing columns are copied, so the written values keep startedOn and
            // identifierConversation next to the new endedOn.
            values.putAll(sessionRow)
            // Date().time is in milliseconds, so 12345 ms is stored as 12.345 seconds.
            values.put(Date().time / 1000.0, "endedOn")
            values.where(uiContainer.sessionIdentifier, "identifier")
            database.upsert("ChatbotSessions", values)

            // Mark it for synchronization
            val syncValues = ValuesBuilder()
            // Each close writes a new sync identifier. Unlike the session sync row written in
            // onCommand, this one also passes a where on identifierSession to upsert.
            syncValues.put(generateUuid(), "identifierSync")
            syncValues.put(uiContainer.sessionIdentifier, "identifierSession")
            syncValues.where(uiContainer.sessionIdentifier, "identifierSession")
            database.upsert("ChatbotSessionsSyncs", syncValues)
        }

        // Try to synchronize the session
        onAuthenticated()
    }

    // endregion

    // region Methods: Override

    override fun handleEvent(containerEntity: Container?, payload: Any?, isPreview: Boolean): Boolean {
        // Show conversation
        if (containerEntity is ContainerChatbotChat) {
            // A plain chat, a chat with a chatbot-role user and a Chatbot link all lead to a new
            // ContainerChatbotChat. That chat picks a conversation and re-enters this method with
            // it, and only the conversation branch does the real work. Any other entity type
            // returns false.
            val language = model.language
            val chatbot = language?.chatbot
            val conversationAll = chatbot?.conversations

            // Candidates are conversations that are not excluded and pass isConversationAvailable,
            // and one is picked at random. With three candidates, Random.nextInt(3) gives index 0,
            // 1 or 2. Each call picks again, so a preview and the real call may choose different
            // conversations.
            var conversation = if (language == null || chatbot == null || conversationAll == null || conversationAll.isEmpty()) null else {
                val candidates = ArrayList<ContainerChatbot.Conversation>()
                for (candidate: ContainerChatbot.Conversation in conversationAll) {
                    if (candidate.excluded) {
                        continue
                    }
                    if (!isConversationAvailable(candidate)) {
                        continue
                    }
                    candidates.add(candidate)
                }
                if (candidates.isEmpty()) null else candidates[Random.nextInt(candidates.size)]
            }
            if (conversation == null) {
                return false
            }
            // Outside preview this returns true even when the chosen conversation cannot be shown;
            // in preview the inner result is returned as it is.
            return handleEvent(conversation, null, isPreview) || !isPreview
        }

        // Select a conversation based on the support flag
        if (containerEntity is ContainerChat) {
            if (containerEntity.user?.role == ContainerRole.Chatbot) {
                // Same rule as for the chat branch: in preview the inner result decides, otherwise
                // the result is true.
                return handleEvent(ContainerChatbotChat(), null, isPreview) || !isPreview
            }
            return false
        }

        // Select a conversation based on the entity
        if (containerEntity is ContainerLink) {
            if (containerEntity.linkType == LinkType.Chatbot) {
                return handleEvent(ContainerChatbotChat(), null, isPreview) || !isPreview
            }
            return false
        }

        // Show the conversation
        if (containerEntity is ContainerChatbot.Conversation) {
            // Confirm we can show this conversation
            if (!isConversationAvailable(containerEntity)) {
                return false
            }

            // Try to get a support account
            if (model.language?.chatbot == null) {
                // Language is not configured
                return false
            }
            // The support account is the confirmed user with the chatbot role and the lowest id;
            // applySupportFlag repeats the same query.
            val values = ValuesBuilder()
            values.where(ContainerRole.Chatbot.code, "roleId")
            values.where(true, "isConfirmed")
            values.orderBy("id")
            val accountRow = database.findFirst("Users", values) ?: return false
            // A missing row or id gives false. Past this point a preview returns true without
            // pushing anything.
            val accountId = accountRow.getAsInteger("id") ?: return false

            // Update the UI
            if (!isPreview) {
                val containerAccount = ContainerInboxUser()
                containerAccount.id = accountId
                if (!loadUser(containerAccount)) {
                    // There is no support account
                    return false
                }

                // Send the message
                val uiContainerChat = ContainerChatbotChat()
                uiContainerChat.setTitle(AppUtils.formatUserName(containerAccount))
                uiContainerChat.started = true
                uiContainerChat.ready = true
                // The chat gets a new sessionIdentifier, but no ChatbotSessions row is written
                // here; onCommand creates it on the first answer.
                uiContainerChat.sessionIdentifier = generateUuid()
                uiContainerChat.conversation = containerEntity
                val uiContainerChatWrapped = dataSource.wrapContainer(uiContainerChat)
                model.containerStack.push(uiContainerChatWrapped)
            }
            return true
        }
        return false
    }

    /**
     * For a chat, the bot user is set only if the lookup and loadUser both succeed, but
     * advanceConversation runs either way. For a message, both commands target the message itself,
     * and onCommand tells them apart by identity.
     */
    override fun applySupportFlag(container: Container, isPreview: Boolean) {
        // Set the support account
        if (container is ContainerChatbotChat) {
            // Try to get a support account
            val values = ValuesBuilder()
            values.where(ContainerRole.Chatbot.code, "roleId")
            values.where(true, "isConfirmed")
            values.orderBy("id")
            val accountRow = database.findFirst("Users", values)
            if (accountRow != null) {
                val containerAccount = ContainerUser()
                containerAccount.id = accountRow.getAsInteger("id")
                if (loadUser(containerAccount)) {
                    container.chatbotUser = containerAccount
                }
            }

            // Process the conversation
            advanceConversation(container)
        }
        else {
            // Setup attachments
            if (container is ContainerChatbotMessage) {
                container.answerCommand = Command(this, container)
                container.nextCommand = Command(this, container)
            }
        }
    }

    /**
     * Collects every row of the two sync tables into one RequestChatbot and queues it, unless a
     * RequestChatbot is already pending. The request is queued even when both tables are empty,
     * and then it carries neither Sessions nor Answers.
     */
    override fun onAuthenticated() {
        // Check if we are performing synchronization already
        val requestAlreadyQueued = model.pendingRequests.any { pending -> pending is RequestChatbot }
        if (requestAlreadyQueued) {
            // Do not process this request twice
            return
        }

        // Get all synchronizations
        val request = RequestChatbot()
        var syncingAll = database.query("ChatbotSessionsSyncs", null)
        if (syncingAll.isNotEmpty()) {
            var syncingSessionsAll: MutableList<RequestChatbot.ResponseChatbotSession> = ArrayList()
            for (syncing in syncingAll) {
                val sessionFilter = ValuesBuilder()
                sessionFilter.where(syncing["identifierSession"] as? String, "identifier")
                // Every session sync row needs its session row, because the !! throws when one is
                // missing. The timestamps are sent as the stored seconds values.
                val row = database.findFirst("ChatbotSessions", sessionFilter)!!
                val containerDto = RequestChatbot.ResponseChatbotSession()
                syncingSessionsAll.add(containerDto)
                // syncId travels with each item so that onBeforeRequest can delete exactly the
                // rows that were sent.
                containerDto.syncId = syncing.getAsString("identifierSync")
                containerDto.set(model.project.id, "ProjectId")
                containerDto.set(model.user.id, "UserId")
                containerDto.set(row.getAsString("identifier"), "Identifier")
                containerDto.set(row.getAsString("identifierConversation"), "IdentifierConversation")
                containerDto.set(row.getAsDouble("startedOn"), "StartedOn")
                containerDto.set(row.getAsDouble("endedOn"), "EndedOn")
            }
            request.set(syncingSessionsAll, "Sessions")
        }
        syncingAll = database.query("ChatbotAnswersSyncs", null)
        if (syncingAll.isNotEmpty()) {
            var syncingAnswersAll = LinkedHashMap<String?, MutableList<RequestChatbot.ResponseChatbotAnswer>>()
            for (syncing in syncingAll) {
                val answerFilter = ValuesBuilder()
                answerFilter.where(syncing.getAsString("identifierAnswer"), "identifier")
                // Every answer sync row needs its answer row; the !! throws otherwise.
                val row = database.findFirst("ChatbotAnswers", answerFilter)!!
                // Answers are grouped by session identifier in first-seen order. For example, two
                // answers of s1 and one of s2 give {s1: [a, b], s2: [c]}.
                var syncingAnswersSession = syncingAnswersAll.get(row.getAsString("identifierSession"))
                if (syncingAnswersSession == null) {
                    syncingAnswersSession = ArrayList()
                }
                val containerDto = RequestChatbot.ResponseChatbotAnswer()
                syncingAnswersSession.add(containerDto)
                syncingAnswersAll[row.getAsString("identifierSession")] = syncingAnswersSession
                containerDto.syncId = syncing.getAsString("identifierSync")
                containerDto.set(row.getAsString("identifierMessage"), "IdentifierMessage")
                containerDto.set(row.getAsString("identifierAnswer"), "IdentifierAnswer")
                containerDto.set(row.getAsString("value"), "Value")
            }
            request.set(syncingAnswersAll, "Answers")
        }

        // Submit synchronization
        model.pendingRequests.add(request)
    }

    /**
     * Disposes the two commands created in applySupportFlag; the fields themselves are not
     * cleared.
     */
    override fun updateContainer(container: Container, isPreview: Boolean) {
        // Reset the message commands
        if (container is ContainerChatbotMessage) {
            container.answerCommand?.dispose()
            container.nextCommand?.dispose()
        }
    }

    /**
     * Acts only on answered requests, and consumes a RequestChatbot by removing it from that
     * collection, even when it has no response. With any StatusCode other than 0 nothing is
     * deleted, so the same rows go out with a later onAuthenticated.
     */
    override fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {
        // Parse the response
        if (collection !== model.answeredRequests) {
            return
        }
        if (request is RequestChatbot) {
            collection.remove(request)
            val response = request.response ?: return
            if (response.getInt("StatusCode") == 0) {
                // The request was successful
                val syncingSessionsAll = request.get("Sessions") as? List<RequestChatbot.ResponseChatbotSession>
                if (syncingSessionsAll != null) {
                    for (syncing: RequestChatbot.ResponseChatbotSession in syncingSessionsAll) {
                        val values = ValuesBuilder()
                        values.where(syncing.syncId, "identifierSync")
                        database.deleteRows("ChatbotSessionsSyncs", values)
                    }
                }
                val syncingAnswersAll = request.get("Answers") as? Map<String, List<RequestChatbot.ResponseChatbotAnswer>>
                if (syncingAnswersAll != null) {
                    for (sessionAnswers: Map.Entry<String?, List<RequestChatbot.ResponseChatbotAnswer>> in syncingAnswersAll) {
                        for (syncing: RequestChatbot.ResponseChatbotAnswer in sessionAnswers.value) {
                            val values = ValuesBuilder()
                            values.where(syncing.syncId, "identifierSync")
                            database.deleteRows("ChatbotAnswersSyncs", values)
                        }
                    }
                }
                val chatbotResponse = (request.response as? RequestChatbot.ResponseChatbot)
                if (chatbotResponse != null) {
                    // A server session is imported only when its identifier is unknown locally. A
                    // missing StartedOn or EndedOn is stored as 0, which closeSession treats as
                    // already ended because the value is not null.
                    val sessions = chatbotResponse.get("Sessions") as? List<RequestChatbot.ResponseChatbotSession>
                    if (sessions != null) {
                        // Process each session
                        for (session: RequestChatbot.ResponseChatbotSession in sessions) {
                            // Check if the session is already present
                            val values = ValuesBuilder()
                            values.where(session.get("Identifier") as String?, "identifier")
                            if (database.countRows("ChatbotSessions", values) > 0) {
                                // Do not overwrite the session
                                    continue
                            }

                            // Create the session record
                            val sessionValues = ValuesBuilder()
                            sessionValues.put(session.get("Identifier") as String?, "identifier")
                            sessionValues.put(session.get("IdentifierConversation") as String?, "identifierConversation")
                            sessionValues.put(session.getDouble("StartedOn") ?: 0, "startedOn")
                            sessionValues.put(session.getDouble("EndedOn") ?: 0, "endedOn")
                            database.upsert("ChatbotSessions", sessionValues)
                        }
                    }
                }

                // Process remaining pending objects
                if (database.countRows("ChatbotSessionsSyncs", null) > 0 ||
                    database.countRows("ChatbotAnswersSyncs", null) > 0) {
                    // Try to process the same flags again
                    onAuthenticated()
                }
            }
        }
    }

    /**
     * Handles the two message commands against the chat on top of the stack, which must have a
     * conversation. A command whose target is not a ContainerChatbotMessage, or that matches
     * neither command, falls through to return true.
     */
    override fun onCommand(command: Command, parameter: Any?, isPreview: Boolean): Boolean {
        // Handle command
        val message = command.target
        if (message is ContainerChatbotMessage) {
            val uiContainerChat = model.containerStack.peek() as? ContainerChatbotChat ?: return false
            val uiContainerConversation = uiContainerChat.conversation ?: return false

            // Create a new session
            if (command === message.answerCommand) {
                // Answer the question
                val answerEntity = message.selectedAnswer ?: return false
                var value: String? = null
                // For an option, the value is the trimmed Text, or the node id when the text is
                // blank. So "  Yes " gives "Yes", and a blank text with node id "a1" gives "a1".
                // For an input, the value is the trimmed parameter string; any other type leaves
                // it null and returns false.
                if (answerEntity.type == AnswerType.Option) {
                    // Get the button option
                    val values = arrayOf(answerEntity.getValue("Text"), answerEntity.nodeId)
                    for (s: String? in values) {
                        if (AppUtils.isBlank(s)) {
                            continue
                        }
                        value = AppUtils.trimOrNull(s)
                        break
                    }
                } else if (answerEntity.type == AnswerType.Input) {
                    // Get the value from the input
                    val values = arrayOf(parameter as? String)
                    for (s: String? in values) {
                        if (AppUtils.isBlank(s)) {
                            continue
                        }
                        value = AppUtils.trimOrNull(s)
                        break
                    }
                }
                if (AppUtils.trimOrNull(value).isNullOrEmpty()) {
                    return false
                }
                // Preview stops here, before any row is written.
                if (isPreview) {
                    return true
                }

                // Update the session
                var sessionId = uiContainerChat.sessionIdentifier
                val sessionFilter = ValuesBuilder()
                sessionFilter.where(sessionId, "identifier")
                // The session row is created on the first answer, so startedOn is the time of that
                // answer. From then on, isConversationAvailable hides the conversation if it is
                // open.
                if (database.countRows("ChatbotSessions", sessionFilter) == 0) {
                    // Create a new session
                    val sessionValues = ValuesBuilder()
                    sessionValues.put(uiContainerChat.sessionIdentifier, "identifier")
                    sessionValues.put(uiContainerConversation.nodeId, "identifierConversation")
                    sessionValues.put(Date().time / 1000.0, "startedOn")
                    database.upsert("ChatbotSessions", sessionValues)

                    // Mark it for synchronization
                    val sessionSyncValues = ValuesBuilder()
                    sessionSyncValues.put(generateUuid(), "identifierSync")
                    sessionSyncValues.put(uiContainerChat.sessionIdentifier, "identifierSession")
                    database.upsert("ChatbotSessionsSyncs", sessionSyncValues)
                }

                // Store the answer
                val identifierAnswer = generateUuid()
                val answerValues = ValuesBuilder()
                answerValues.put(identifierAnswer, "identifier")
                answerValues.put(uiContainerChat.sessionIdentifier, "identifierSession")
                // Each answer must have a message, because the !! throws otherwise.
                // identifierMessage is the key advanceConversation uses to find this row.
                answerValues.put(answerEntity.message!!.nodeId, "identifierMessage")
                answerValues.put(answerEntity.nodeId, "identifierAnswer")
                answerValues.put(value, "value")
                database.upsert("ChatbotAnswers", answerValues)

                // Mark it for synchronization
                val answerSyncValues = ValuesBuilder()
                answerSyncValues.put(generateUuid(), "identifierSync")
                answerSyncValues.put(identifierAnswer, "identifierAnswer")
                database.upsert("ChatbotAnswersSyncs", answerSyncValues)

                // Process the next step in the conversation
                advanceConversation(uiContainerChat)
                return true
            }

            // Next question
            if (command === message.nextCommand) {
                // Check if this message is a question or answer
                if (message.selectedAnswer != null) {
                    return false
                }

                // Advance to the next question
                if (isPreview) {
                    return true
                }
                advanceConversation(uiContainerChat)
                return true
            }
        }

        return true
    }

    // endregion
}
