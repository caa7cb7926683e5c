package ai.abe.sdk.android.model

/**
 * Represents an AbeAI outbound message payload.
 */
data class AbeAIPayload(val utterance: String)
