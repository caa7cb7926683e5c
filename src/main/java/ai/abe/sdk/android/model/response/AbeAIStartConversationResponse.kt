package ai.abe.sdk.android.model.response

/**
 * Response model returned when starting a conversation.
 */
data class AbeAIStartConversationResponse(
    val conversationId: String? = null,
)
