/*
 * Wraps an utterance in a payload tagged with the fixed type "TEXT".
 */
package ai.abe.sdk.android.model

class AbeAIMessagePayload(utterance: String) {
    val type: String = "TEXT"
    val payload: AbeAIPayload = AbeAIPayload(utterance)
}
