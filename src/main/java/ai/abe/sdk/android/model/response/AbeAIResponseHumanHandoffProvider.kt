package ai.abe.sdk.android.model.response

/**
 * Handoff provider block with its type and optional [AbeAIHumanHandoffEventPayload].
 */
data class AbeAIResponseHumanHandoffProvider(
    val type: AbeAIHumanHandoffType = AbeAIHumanHandoffType.UNKNOWN,
    val payload: AbeAIHumanHandoffEventPayload? = null,
)
