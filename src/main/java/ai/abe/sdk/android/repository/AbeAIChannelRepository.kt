/*
 * Declares the chat channel repository contract for messages, intents, the conversation lifecycle,
 * user unauthentication, the UI callback and cleanup, plus a function type that supplies a
 * repository on demand.
 */
package ai.abe.sdk.android.repository

import ai.abe.sdk.android.service.AbeAIUICallback

typealias AbeAIChannelRepositoryProvider = () -> AbeAIChannelRepository

interface AbeAIChannelRepository {

    fun sendConversationMessage(message: String)
    fun sendConversationIntent(intent: String, message: String)
    fun startNewConversation()
    fun resumeConversation()
    fun unAuthenticateUser()
    fun setUICallback(callback: AbeAIUICallback?)
    fun cleanup()
    fun minimize()
}
