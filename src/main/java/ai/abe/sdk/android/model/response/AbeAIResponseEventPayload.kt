/*
 * Payload of a response event; intent defaults to NONE, and the other four fields are nullable and
 * default to null.
 */
package ai.abe.sdk.android.model.response

data class AbeAIResponseEventPayload constructor(
    val intent: AbeAIResponseIntent = AbeAIResponseIntent.NONE,
    val source: AbeAIResponseSource? = null,
    val payload: AbeAIResponseMobileTop? = null,
    val humanHandoffProvider: AbeAIResponseHumanHandoffProvider? = null,
    val messageId: String? = null
)
