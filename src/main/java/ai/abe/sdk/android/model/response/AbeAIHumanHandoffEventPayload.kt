/*
 * Wraps exactly one handoff event, which is required and non-null.
 */
package ai.abe.sdk.android.model.response

data class AbeAIHumanHandoffEventPayload(
    val event: AbeAIHumanHandoffEvent
)
