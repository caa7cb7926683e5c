/*
 * One response event; only timestamp is required, type defaults to UNKNOWN, and the rest are
 * nullable.
 */
package ai.abe.sdk.android.model.response

data class AbeAIResponseEvent(
    val id: String? = null,
    val timestamp: String,
    val type: AbeAIResponseEventType = AbeAIResponseEventType.UNKNOWN,
    val payload: AbeAIResponseEventPayload? = null
)
