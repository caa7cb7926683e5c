package ai.abe.sdk.android.model.response

/**
 * List of response messages.
 */
data class AbeAIResponseMessages(
    val messages: List<AbeAIResponseMessage>? = null,
)
