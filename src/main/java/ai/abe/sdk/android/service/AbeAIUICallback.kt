package ai.abe.sdk.android.service

import ai.abe.sdk.android.view.messages.model.AbeAIAgent
import ai.abe.sdk.android.view.messages.model.AbeAIMessage

// TODO: Find a more elegant way of listening to updates
interface AbeAIUICallback {
    /**
     * Receives the latest batch of messages.
     */
    fun onMessages(messages: List<AbeAIMessage>)
    fun onError(t: Throwable)
    /**
     * Called with the agent when the message source type changes.
     */
    fun onSourceTypeChanged(agent: AbeAIAgent)
}
