package ai.abe.sdk.android.model.response

/**
 * Wrapper for a single response message.
 */
data class AbeAIResponseMessage(
    val payload: AbeAIResponsePayload? = null,
)
