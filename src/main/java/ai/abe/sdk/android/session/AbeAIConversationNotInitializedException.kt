/*
 * Single shared instance thrown when the conversation ID is read before initialization.
 */
package ai.abe.sdk.android.session

internal object AbeAIConversationNotInitializedException : AbeAISessionException(
    "Cannot load Conversation ID because a conversation has not yet been initialized."
)
