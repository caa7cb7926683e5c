package ai.abe.sdk.android.model.response

/**
 * Payload for a single response message.
 */
data class AbeAIResponsePayload(
    val text: String? = null,
)
