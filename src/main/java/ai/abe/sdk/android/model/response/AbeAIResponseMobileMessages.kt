package ai.abe.sdk.android.model.response

/**
 * Mobile-specific message container, including quick replies.
 */
data class AbeAIResponseMobileMessages(
    val messages: List<AbeAIResponseMessage>? = null,
    val quickReplies: List<AbeAIQuickReply> = emptyList(),
)
