package ai.abe.sdk.android.model.response

/**
 * Event list response model.
 */
data class AbeAIResponseEvents(
    val events: List<AbeAIResponseEvent>? = null,
    val nextCursor: String? = null,
)
