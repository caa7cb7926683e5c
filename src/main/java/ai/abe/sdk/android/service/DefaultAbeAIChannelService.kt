/*
 * Implements the chat channel service over a Retrofit API. It opens a conversation, sends intent
 * keys and user text, polls for incoming events and turns them into assistant messages for the
 * view. Each call is enqueued asynchronously and reports back through the caller's onError and
 * onSuccess or updateMessages callbacks; a failed HTTP response is wrapped in a specific exception
 * that carries the parsed error body. startConversation must succeed first, because it stores the
 * conversation id in SessionManager, which later calls read along with the user and the paging
 * cursor. The current agent is mutable state that message parsing updates as handoff events
 * arrive.
 */
package ai.abe.sdk.android.service

import ai.abe.sdk.android.fallbackIfNullOrBlank
import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.config.AbeAIProperty
import ai.abe.sdk.android.model.request.AbeAIOutboundMessage
import ai.abe.sdk.android.model.request.AbeAiIntentMessage
import ai.abe.sdk.android.model.request.AbeAiIntentPayload
import ai.abe.sdk.android.model.request.AbeAiIntentRequest
import ai.abe.sdk.android.model.response.AbeAIResponseEvent
import ai.abe.sdk.android.model.response.AbeAIResponseEventPayload
import ai.abe.sdk.android.model.response.AbeAIResponseEventType
import ai.abe.sdk.android.model.response.AbeAIResponseEvents
import ai.abe.sdk.android.model.response.AbeAIResponseIntent
import ai.abe.sdk.android.model.response.AbeAIResponseMessages
import ai.abe.sdk.android.model.response.AbeAIResponseSourceType
import ai.abe.sdk.android.model.response.AbeAIStartConversationResponse
import ai.abe.sdk.android.service.model.AbeAIResponseError
import ai.abe.sdk.android.session.SessionManager
import ai.abe.sdk.android.view.TimeSinceUtil
import ai.abe.sdk.android.view.emojis.EmojiUtil
import ai.abe.sdk.android.view.messages.model.AbeAIAgent
import ai.abe.sdk.android.view.messages.model.AbeAIMessage

import android.util.Log

import com.google.gson.Gson

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every call sends the same channelID; the conversation-specific values are read from
 * sessionManager when each request is built.
 */
internal class DefaultAbeAIChannelService(
    private val channelID: String,
    private val okHttpClient: OkHttpClient,
    private val abeAIChannelAPI: AbeAIChannelAPI,
    private val hmacBuilder: HmacBuilder,
    private val gson: Gson,
    private val configProvider: AbeAIConfigProvider,
    private val sessionManager: SessionManager,
    private val emojiUtil: EmojiUtil
) : AbeAIChannelService {
    /**
     * Reassigned by getMessages while it parses events, so agent reflects the last event that
     * switched or renamed the speaker.
     */
    private var _agent: AbeAIAgent = AbeAIAgent(AbeAIResponseSourceType.AI_AGENT, configProvider.vfaNickname)
    override val agent: AbeAIAgent
        get() = _agent

    override fun startConversation(onError: OnServiceError, onSuccess: OnSuccess) {
        // Signs without a body; the request is only enqueued inside the HMAC callback, so nothing
        // is sent until the header exists.
        hmacBuilder.buildHmacHeader { hmac ->
            abeAIChannelAPI.startConversation(hmac, channelID).enqueue(object : Callback<AbeAIStartConversationResponse> {
                override fun onFailure(call: Call<AbeAIStartConversationResponse>, t: Throwable) {
                    Log.e("ABEAI", "$t")
                    onError(t)
                }

                override fun onResponse(
                    call: Call<AbeAIStartConversationResponse>,
                    response: Response<AbeAIStartConversationResponse>
                ) {
                    Log.v("ABEAI", "$response")
                    // The id is non-null only for a successful status with a body holding
                    // conversationId; any other outcome ends in onError, and sessionManager is
                    // left uninitialized.
                    response.getStartConversationId()?.let {
                        sessionManager.initialize(it)
                        onSuccess()
                    } ?: onError(AbeAIStartConversationException(response.getAbeAIResponseError()))
                }
            })
        }
    }

    override fun sendIntentKey(
        intentKey: String,
        onError: OnServiceError,
        onSuccess: OnSuccess
    ) {
        // Built once and passed both to the HMAC builder and to the API, so the signature covers
        // the exact object that is sent.
        val request = AbeAiIntentRequest(
            AbeAiIntentMessage(
                payload = AbeAiIntentPayload(intent = intentKey)
            ),
            user = sessionManager.user
        )
        hmacBuilder.buildHmacHeader(request) { hmac ->
            abeAIChannelAPI.sendIntentKey(hmac, channelID, sessionManager.conversationId, request).enqueue(object : Callback<AbeAIResponseMessages?> {
                override fun onFailure(call: Call<AbeAIResponseMessages?>, t: Throwable) {
                    Log.e("ABEAI", "$t")
                    onError(t)
                }

                override fun onResponse(
                    call: Call<AbeAIResponseMessages?>,
                    response: Response<AbeAIResponseMessages?>
                ) {
                    Log.v("ABEAI", "$response")
                    // Success depends only on the HTTP status; the body of the reply is ignored,
                    // and replies arrive later through getConversationIncomingMessages.
                    if (response.isSuccessful) {
                        onSuccess()
                    } else {
                        onError(AbeAIInitializeIntentException(response.getAbeAIResponseError()))
                    }
                }
            })
        }
    }

    override fun getConversationIncomingMessages(
        onError: OnServiceError,
        updateMessages: (List<AbeAIMessage>) -> Unit
    ) {
        // Unsigned call that pages with the cursor saved by the previous successful poll.
        abeAIChannelAPI.getConversation(channelID, sessionManager.conversationId, sessionManager.nextCursor).enqueue(object : Callback<AbeAIResponseEvents?> {
            override fun onFailure(call: Call<AbeAIResponseEvents?>, t: Throwable) {
                Log.e("ABEAI", "$t")
                onError(t)
            }

            override fun onResponse(
                call: Call<AbeAIResponseEvents?>,
                response: Response<AbeAIResponseEvents?>
            ) {
                if (response.isSuccessful) {
                    // Stored before the messages are handed on, so the next poll resumes after
                    // this page; a missing body or cursor stores null. On failure the cursor is
                    // kept, and the same page is requested again.
                    sessionManager.nextCursor = response.body()?.nextCursor
                    updateMessages(response.getMessages())
                } else {
                    onError(AbeAINoMessagesReceivedException(response.getAbeAIResponseError()))
                }
            }
        })
    }

    override fun sendConversationMessage(
        message: String,
        onError: OnServiceError,
        onSuccess: OnSuccess
    ) {
        // Emojis are stripped before signing, so the signature and the request body both use the
        // stripped text.
        val outboundMessage = AbeAIOutboundMessage(sessionManager.user, emojiUtil.stripEmojis(message))
        hmacBuilder.buildHmacHeader(outboundMessage) { hmac ->
            abeAIChannelAPI.sendConversationMessage(hmac, channelID, sessionManager.conversationId, outboundMessage).enqueue(object : Callback<AbeAIResponseMessages?> {
                override fun onFailure(call: Call<AbeAIResponseMessages?>, t: Throwable) {
                    Log.e("ABEAI", "$t")
                    onError(t)
                }

                override fun onResponse(
                    call: Call<AbeAIResponseMessages?>,
                    response: Response<AbeAIResponseMessages?>
                ) {
                    Log.v("ABEAI", "$response")
                    if (response.isSuccessful) {
                        onSuccess()
                    } else {
                        onError(AbeAISendMessageException(response.getAbeAIResponseError()))
                    }
                }
            })
        }
    }

    override fun cancelAllCalls() {
        // Cancels every queued and running call on this OkHttpClient, including calls this service
        // did not make; cancelled calls end in their onFailure and therefore in onError.
        okHttpClient.dispatcher.cancelAll()
    }

    /**
     * Reads the error body once and tries to parse it as AbeAIResponseError. If parsing throws, or
     * the parsed error field is null, the raw text is wrapped instead: {"message":"x"} parses with
     * error null and becomes AbeAIResponseError("{\"message\":\"x\"}"). Returns null when the
     * response has no error body.
     */
    private fun <T> Response<T>.getAbeAIResponseError(): AbeAIResponseError? {
        this.errorBody()?.string()?.let { errorText ->
            try {
                return gson.fromJson(errorText, AbeAIResponseError::class.java).let {
                    if (it.error == null) {
                        AbeAIResponseError(errorText)
                    } else {
                        it
                    }
                }
            } catch (e: Exception) {
                return AbeAIResponseError(errorText)
            }
        }
        return null
    }

    private fun Response<AbeAIStartConversationResponse>.getStartConversationId(): String? {
        return if (this.isSuccessful) {
            this.body()?.conversationId
        } else {
            null
        }
    }

    /**
     * A payload without a source, or whose source has no type, counts as UNKNOWN.
     */
    private fun AbeAIResponseEventPayload.getAssistantType() =
        this.source?.type ?: AbeAIResponseSourceType.UNKNOWN

    /**
     * An AI source uses the configured nickname, a human source uses its displayName or the static
     * handoff-title default when that is null or blank, and anything else falls back to the
     * default nickname property.
     */
    private fun AbeAIResponseEventPayload.getAssistantName(): String =
        when (this.getAssistantType()) {
            AbeAIResponseSourceType.AI_AGENT -> configProvider.vfaNickname
            AbeAIResponseSourceType.HUMAN_AGENT -> source?.displayName.fallbackIfNullOrBlank(
                AbeAIProperty.HUMAN_HANDOFF_TITLE_STATIC_VALUE.defaultProperty
            )

            else -> AbeAIProperty.VFA_NICKNAME.defaultProperty
        }

    /**
     * Conditions are checked in order, so a handoff-succeeded intent wins over a session-ended
     * type. Any other event keeps the current agent unchanged.
     */
    private fun getAgent(event: AbeAIResponseEvent) = when {
        event.payload?.intent == AbeAIResponseIntent.HUMAN_HANDOFF_SESSION_INITIALIZATION_SUCCEEDED ->
            AbeAIAgent(AbeAIResponseSourceType.HUMAN_AGENT, configProvider.vfaTitle)

        event.type == AbeAIResponseEventType.HUMAN_HANDOFF_SESSION_ENDED ->
            AbeAIAgent(AbeAIResponseSourceType.AI_AGENT, configProvider.vfaNickname)

        else -> agent
    }

    /**
     * Folds events in server order into one list. An event with a null payload adds nothing, and
     * MESSAGE_SENT events, the user's own messages, are skipped.
     */
    private fun Response<AbeAIResponseEvents?>.getMessages(): List<AbeAIMessage> =
        body()?.events?.let { events ->
            events.fold(mutableListOf()) { acc, event ->
                event.payload?.let { payload ->
                    val isFromUser = event.type == AbeAIResponseEventType.MESSAGE_SENT
                    acc.addAll(
                        when {
                            isFromUser -> {
                                emptyList()
                            }

                            else -> {
                                val assistantName = payload.getAssistantName()
                                // The agent is switched before this event's messages are built, so
                                // the name check below and all later events in the page see the
                                // new agent.
                                _agent = getAgent(event)
                                val messages = payload.payload?.embeddedMobile?.messages ?: emptyList()
                                // Entries without text are dropped, but the index still counts
                                // them, so ids stay tied to positions: for event "e7" with three
                                // texts, ids are "e7-0", "e7-1" and "e7-2", and only "e7-2"
                                // carries the event time while the others get -1. If the last
                                // entry has no text, no message from the event carries a time.
                                val messagesList =
                                    messages.mapIndexedNotNull { index, message ->
                                        message.payload?.text?.let {
                                            AbeAIMessage.AbeAIAssistantMessage(
                                                conversationId = sessionManager.conversationId,
                                                text = emojiUtil.insertEmojis(it),
                                                name = assistantName,
                                                nameFontColor = configProvider.vfaNameWithinMessageColor,
                                                agentType = AbeAIResponseSourceType.AI_AGENT,
                                                messageId = "${event.id}-$index",
                                                // only the last message of an event carries the event time
                                                timeStamp = if (index == messages.size - 1) {
                                                    TimeSinceUtil.toEpochMillis(event.timestamp)
                                                } else {
                                                    -1L
                                                },
                                                quickReplies = payload.payload?.embeddedMobile?.quickReplies
                                                    ?: emptyList()
                                            )
                                        }
                                    }
                                // The human-handoff text yields at most one message, whose id is
                                // the plain event id and which always carries the event time.
                                val agentMessagesList =
                                    payload.humanHandoffProvider?.payload?.event?.message?.text?.let {
                                        listOf(
                                            AbeAIMessage.AbeAIAssistantMessage(
                                                conversationId = sessionManager.conversationId,
                                                text = emojiUtil.insertEmojis(it),
                                                name = assistantName,
                                                nameFontColor = configProvider.agentNameWithinMessageColor,
                                                agentType = AbeAIResponseSourceType.HUMAN_AGENT,
                                                messageId = event.id,
                                                timeStamp = TimeSinceUtil.toEpochMillis(event.timestamp)
                                            )
                                        )
                                    }
                                        ?: emptyList()
                                // The agent takes this event's assistant name only when the event
                                // produced messages for the agent's current type. For example,
                                // while the AI agent is current, an event carrying only
                                // human-handoff text leaves its name unchanged.
                                if ((agent.type == AbeAIResponseSourceType.AI_AGENT && messagesList.isNotEmpty())
                                    || (agent.type == AbeAIResponseSourceType.HUMAN_AGENT && agentMessagesList.isNotEmpty())
                                ) {
                                    _agent = _agent.copy(displayName = assistantName)
                                }
                                // Within one event, AI messages come before the human agent's
                                // message.
                                messagesList.plus(agentMessagesList)
                            }
                        }
                    )
                }
                // The same accumulator is returned at every step, so a skipped event adds nothing
                // and the order of events is kept.
                acc
            }
        }
            ?: emptyList()
}
