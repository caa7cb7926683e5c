package ai.abe.sdk.android.service

import ai.abe.sdk.android.view.messages.model.AbeAIAgent
import ai.abe.sdk.android.view.messages.model.AbeAIMessage

typealias OnServiceError = (Throwable) -> Unit
typealias OnSuccess = () -> Unit

/**
 * An interface that describes the various ABE AI end conversation logic
 */
internal interface AbeAIChannelService {

    /**
     * The agent answering now: the AI agent until a human handoff starts.
     */
    val agent: AbeAIAgent

    /**
     * Poll the server for incoming responses. Executes the updateMessages and onError
     * callbacks when updates arrive or an error is encountered.
     */
    fun getConversationIncomingMessages(
            onError: (Throwable) -> Unit,
            updateMessages: (List<AbeAIMessage>) -> Unit
    )

    /**
     * Send a message to the ABE AI server.
     *
     * @param message the message you're sending
     * @param onError the callback to execute when something goes wrong sending the message
     * @param onSuccess the callback to execute upon successfully sending the message
     */
    fun sendConversationMessage(message: String, onError: (Throwable) -> Unit, onSuccess: () -> Unit)

    /**
     * Send the intent key (if any) to the backend service so it knows what to do for the initial
     * user action.
     *
     * @param intentKey The key that describes what the AbeAISDK should do first
     * @param onError The callback to execute when something goes wrong initializing the intent
     *  request
     *  @param onSuccess The callback to execute when the intent request is
     * sent successfully
     */
    fun sendIntentKey(intentKey: String, onError: (Throwable) -> Unit, onSuccess: () -> Unit)

    /**
     * Tears down agent service and cancels all retrofit calls
     */
    fun cancelAllCalls()

    /**
     * Must succeed before the conversation calls, which need a conversation ID.
     */
    fun startConversation(onError: (Throwable) -> Unit, onSuccess: () -> Unit)
}
