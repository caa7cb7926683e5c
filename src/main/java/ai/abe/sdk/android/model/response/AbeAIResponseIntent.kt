/*
 * Lists the intents a response can signal, covering human handoff start and end.
 */
package ai.abe.sdk.android.model.response

/**
 * Response intent values.
 */
enum class AbeAIResponseIntent {
    HUMAN_HANDOFF_SESSION_INITIALIZATION_SUCCEEDED,
    END_HUMAN_HANDOFF_SESSION,
    NONE,
}
