package ai.abe.sdk.android.model.response

/**
 * Supported response source types.
 */
enum class AbeAIResponseSourceType {
    /**
     * Reply produced by the AI agent rather than a person.
     */
    AI_AGENT,
    HUMAN_AGENT,
    UNKNOWN,
}
