package ai.abe.sdk.android.repository

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.consumeAll
import ai.abe.sdk.android.events.AbeAIEventBus
import ai.abe.sdk.android.events.model.AbeAIEvent
import ai.abe.sdk.android.model.AbeAiIntent
import ai.abe.sdk.android.model.response.AbeAIResponseSourceType
import ai.abe.sdk.android.service.AbeAIChannelService
import ai.abe.sdk.android.service.AbeAIUICallback
import ai.abe.sdk.android.session.SessionManager
import ai.abe.sdk.android.socket.AbeAIChannelSocket
import ai.abe.sdk.android.socket.AbeAIChannelSocketListener
import ai.abe.sdk.android.socket.model.AbeAISocketEventType
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.content.res.Resources
import android.os.Handler
import java.util.LinkedList

internal class DefaultAbeAIChannelRepository(
    resources: Resources,
    private val configProvider: AbeAIConfigProvider,
    private val sessionManager: SessionManager,
    private val abeAIChannelService: AbeAIChannelService,
    private val abeAIChannelSocket: AbeAIChannelSocket,
    private val typingHandler: Handler,
    private val eventBus: AbeAIEventBus,
) : AbeAIChannelRepository {

    // region Members

    private var incomingUICallback: AbeAIUICallback? = null

    private val errorGeneric: String by lazy {
        resources.getString(R.string.error_generic)
    }

    private val currentMessages: MutableSet<AbeAIMessage> = mutableSetOf()

    private val incomingMessageQueue = LinkedList<AbeAIMessage.AbeAIAssistantMessage>()

    // endregion

    // region Create conversation

    override fun startNewConversation() {
        // Old socket, calls and messages are dropped before the new session replaces the
        // conversation id.
        cleanup()

        // create new session
        abeAIChannelService.startConversation(
            ::onError,
        ) {
            // Send the initialization intent for the new conversation.
            abeAIChannelService.sendIntentKey(
                AbeAiIntent.CONVERSATION_INITIALIZE.name,
                ::onError
            ) { }
            // The socket is opened only after the session exists, because it needs the new
            // conversation id.
            abeAIChannelSocket.initialize(sessionManager.conversationId, channelSocketListener)
        }
    }

    // endregion

    // region AuthenticateUser

    /**
     * Starts a new session and informs the bot that the account was unlinked.
     */
    override fun unAuthenticateUser() {
        cleanup()

        // Create new session
        abeAIChannelService.startConversation(::onError) {

            // Send intent key to inform the backend that the account was unlinked.
            abeAIChannelService.sendIntentKey("ACCOUNT_UNLINKING_SUCCESSFUL", ::onError) {
            }
            abeAIChannelSocket.initialize(sessionManager.conversationId, channelSocketListener)
        }

    }


    // endregion

    // region Conversation Interactions

    override fun resumeConversation() {
        if (!sessionManager.isInitialized) {
            // need to resume a conversation, but current conversation is not initialized
            startNewConversation()
        } else {
            // Immediately remove the last quick reply if there are new messages
            if (incomingMessageQueue.isNotEmpty() || currentMessages.lastOrNull() !is AbeAIMessage.AbeAIQuickReplyMessage) {
                // A set is used, so removeIf relies on the message type alone.
                currentMessages.removeIf { it is AbeAIMessage.AbeAIQuickReplyMessage }
            }

            // Drains queued messages collected while minimized. Messages from an earlier
            // conversation are discarded, not shown.
            incomingMessageQueue.consumeAll { message ->
                if (message.conversationId == sessionManager.conversationId) {
                    // add this one normally
                    currentMessages.add(message)
                    onNewMessages(message.quickReplies.map {
                        AbeAIMessage.AbeAIQuickReplyMessage(
                            conversationId = message.conversationId,
                            quickReply = it
                        )
                    })
                }
            }
            // Any typing indicator left from before minimizing is removed, since its scheduled
            // tasks were cancelled.
            currentMessages.removeIf { it is AbeAIMessage.AbeAITypingMessage }

            postQueueCount()
            postCurrentMessages()
        }
    }

    override fun setUICallback(callback: AbeAIUICallback?) {
        this.incomingUICallback = callback
    }

    override fun sendConversationIntent(
        intent: String,
        message: String,
    ) {
        // first, add the message locally, in case the response takes a while
        // Add the message locally

        val newMessage = AbeAIMessage.AbeAIUserMessage(
            conversationId = if (!sessionManager.isInitialized) "" else sessionManager.conversationId,
            text = message,
            name = sessionManager.userName,
            nameFontColor = configProvider.userNameWithinMessageColor,
            timeStamp = System.currentTimeMillis()
        )
        onNewMessage(newMessage)

        // The message is shown locally before this check. So text typed with no session still
        // appears, followed by the generic error message.
        if (!sessionManager.isInitialized) {
            // Reported with an empty Exception, so the callback receives no message text.
            onError(Exception())
            return
        }

        abeAIChannelService.sendIntentKey(intentKey = intent, onError = ::onError) {}

    }

    override fun sendConversationMessage(
        message: String,
    ) {
        // first, add the message locally, in case the response takes a while
        // Add the message locally

        val newMessage = AbeAIMessage.AbeAIUserMessage(
            conversationId = if (!sessionManager.isInitialized) "" else sessionManager.conversationId,
            text = message,
            name = sessionManager.userName,
            nameFontColor = configProvider.userNameWithinMessageColor,
            timeStamp = System.currentTimeMillis()
        )
        onNewMessage(newMessage)

        // Same as the intent path: the text is shown first, then the error is reported without a
        // network call.
        if (!sessionManager.isInitialized) {
            onError(Exception())
            return
        }

        abeAIChannelService.sendConversationMessage(message, onError = ::onError) {}

    }

    // endregion

    // region UI Interactions

    override fun minimize() {
        // Clearing the callback makes onNewMessages queue assistant messages from now on, rather
        // than show them.
        incomingUICallback = null
        // stop showing the typing indicator
        typingHandler.removeCallbacksAndMessages(null)
        currentMessages.removeIf { it is AbeAIMessage.AbeAITypingMessage }
        postQueueCount()
        // keep the websocket alive for now
    }

    /**
     * The socket is closed and calls are cancelled before state is cleared, so late responses do
     * not refill the lists. An empty list is then pushed to the UI.
     */
    override fun cleanup() {
        // close the socket
        // cancel any pending calls
        abeAIChannelSocket.closeSocket()
        abeAIChannelService.cancelAllCalls()
        incomingMessageQueue.clear()
        currentMessages.clear()
        // Clearing the session makes isInitialized false, so the next resumeConversation starts a
        // new conversation.
        sessionManager.clear()
        incomingUICallback?.onMessages(emptyList())
        postQueueCount()
    }

    // endregion

    // region Message Interactions

    // Returns true if the message was added, false if it was already in the queue
    private fun enqueueMessage(message: AbeAIMessage.AbeAIAssistantMessage): Boolean {
        // The queue is touched from the handler's delayed tasks as well as here, so every
        // check-then-offer holds its lock. Duplicates, found by equality, are rejected, so a
        // message fetched twice is shown once.
        return synchronized(incomingMessageQueue) {
            if (incomingMessageQueue.contains(message)) {
                false
            } else {
                incomingMessageQueue.offer(message)
            }
        }
    }

    private fun scheduleAddMessage(newMessage: AbeAIMessage.AbeAIAssistantMessage) {
        if (!enqueueMessage(newMessage)) {
            return // dont schedule this one
        }
        // Each queued message gets its own delayed task, and each task polls the head of the queue
        // rather than this message. So delivery stays FIFO, and each message waits at least the
        // typing delay after it was queued.
        typingHandler.postDelayed({
            synchronized(incomingMessageQueue) {
                incomingMessageQueue.poll()?.let { message ->
                    addMessage(message)
                    // add the message's quick replies after it
                    onNewMessages(message.quickReplies.map {
                        AbeAIMessage.AbeAIQuickReplyMessage(
                            conversationId = message.conversationId,
                            quickReply = it
                        )
                    })
                }
            }
        }, configProvider.vfaTypingIndicatorDelayMillis)
    }

    private fun postCurrentMessages() {
        // Before a session exists, every message is shown, including ones stamped with an empty
        // id. After that, only the current conversation's messages are shown.
        incomingUICallback?.onMessages(currentMessages.filter {
            !sessionManager.isInitialized || it.conversationId == sessionManager.conversationId
        })
    }

    private fun postQueueCount() {
        eventBus.post(AbeAIEvent.UnreadMessagesEvent(incomingMessageQueue.size))
    }

    private fun addMessages(newMessages: List<AbeAIMessage>) {
        // reject assistant messages that have already been added
        val deduplicatedList = newMessages.filter { newMessage ->
            return@filter if (newMessage is AbeAIMessage.AbeAIAssistantMessage) {
                // If it's an assistant message, check if it's not already added
                !currentMessages.contains(newMessage)
            } else {
                // For other types of messages, always add
                true
            }
        }

        val typingMessage = currentMessages.firstOrNull {
            it is AbeAIMessage.AbeAITypingMessage
        }
        currentMessages.addAll(deduplicatedList)
        // The typing entry is taken out and put back only while more queued messages are pending.
        // Because currentMessages is a set, this moves it behind the messages just added; without
        // the remove it would keep its old position.
        typingMessage?.let { typingMessage ->
            currentMessages.remove(typingMessage)
            // only add the typing indicator back if there are more messages to be added
            if (synchronized(incomingMessageQueue) { incomingMessageQueue.isNotEmpty() }) {
                currentMessages.add(typingMessage)
            }
        }
        postCurrentMessages()
    }

    private fun addMessage(message: AbeAIMessage) = addMessages(listOf(message))

    private fun isReplacingTypingIndicator(newMessages: List<AbeAIMessage>): Boolean {
        return newMessages.any { it is AbeAIMessage.AbeAITypingMessage } &&
                currentMessages.lastOrNull() is AbeAIMessage.AbeAITypingMessage
    }

    private fun onNewMessages(newMessages: List<AbeAIMessage>) {
        // A second typing message is ignored while the last entry is already a typing indicator.
        // This stops the quick replies from being cleared on every typing update.
        if (newMessages.isNotEmpty() && !isReplacingTypingIndicator(newMessages)) {
            // when new messages are being added, remove all quick replies.
            // further down, we will add more quick replies if needed.
            currentMessages.removeIf { it is AbeAIMessage.AbeAIQuickReplyMessage }
            newMessages.forEach { newMessage ->
                val newMessageAgentType =
                    (newMessage as? AbeAIMessage.AbeAIAssistantMessage)?.agentType
                // With no UI attached, assistant messages are held in the queue instead of shown.
                // Messages with no agent type still go straight into the list. The queue size is
                // posted, so an unread count can be shown while minimized.
                if (incomingUICallback == null && newMessageAgentType != null) {
                    // we only care to queue messages related to assistant messages
                    // otherwise, place the incoming message in queue to be added later
                    synchronized(incomingMessageQueue) {
                        enqueueMessage(newMessage)
                        postQueueCount()
                    }
                } else if (incomingUICallback != null && newMessageAgentType == AbeAIResponseSourceType.AI_AGENT) {
                    // only delay messages if there's a UI and if the message type is VFA
                    showAITypingIndicator()
                    scheduleAddMessage(newMessage)
                } else {
                    // otherwise, just add it
                    addMessage(newMessage)
                }
            }
            // Called once per batch, after all messages are routed.
            incomingUICallback?.onSourceTypeChanged(abeAIChannelService.agent)
        }
    }

    private fun onNewMessage(newMessage: AbeAIMessage) = onNewMessages(listOf(newMessage))

    // If there was an error with the conversation
    fun onError(t: Throwable) {
        val currentTime = System.currentTimeMillis()
        incomingUICallback?.onError(t)
        // The error is also shown as a chat message. The requestId embeds the time, so repeated
        // errors are not collapsed as duplicates.
        val newMessage = AbeAIMessage.AbeAIAssistantMessage(
            conversationId = if (sessionManager.isInitialized) sessionManager.conversationId else "",
            text = errorGeneric,
            name = configProvider.vfaNickname,
            nameFontColor = configProvider.vfaNameWithinMessageColor,
            agentType = AbeAIResponseSourceType.AI_AGENT,
            timeStamp = currentTime,
            messageId = "Error at $currentTime"
        )
        onNewMessage(newMessage)
    }

    // endregion

    // region Socket

    private val channelSocketListener = AbeAIChannelSocketListener { event ->
        when (event.type) {
            // when the socket opens, try to get any messages associated with the conversation
            AbeAISocketEventType.SOCKET_OPEN, AbeAISocketEventType.NEW_EVENTS -> {
                // Both socket open and new events fetch from the server. Duplicates are then
                // filtered by the queue and the set.
                abeAIChannelService.getConversationIncomingMessages(
                    ::onError, ::onNewMessages
                )
            }

            AbeAISocketEventType.AGENT_TYPING_UPDATE -> {
                // The typing event is ignored while the AI agent is active, because the AI
                // indicator is driven locally.
                if (abeAIChannelService.agent.type == AbeAIResponseSourceType.AI_AGENT) {
                    // typing updates only apply to human agents
                    return@AbeAIChannelSocketListener
                }
                if (event.payload?.humanAgentTyping == true) {
                    onNewMessage(
                        AbeAIMessage.AbeAITypingMessage(
                            sessionManager.conversationId, "",
                            abeAIChannelService.agent.displayName
                        )
                    )
                } else {
                    // Returns true only if a typing entry was removed, so the list is reposted
                    // only when the visible set changed.
                    if (currentMessages.removeIf { it is AbeAIMessage.AbeAITypingMessage }) {
                        postCurrentMessages()
                    }
                }
            }

            else -> {
                // do nothing
            }
        }
    }

    // endregion

    // region Agents

    private fun showAITypingIndicator() {
        onNewMessage(
            AbeAIMessage.AbeAITypingMessage(
                if (sessionManager.isInitialized) sessionManager.conversationId else "", "",
                configProvider.vfaNickname
            )
        )
    }

    // endregion
}
