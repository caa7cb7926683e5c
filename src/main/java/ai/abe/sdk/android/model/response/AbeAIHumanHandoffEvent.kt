/*
 * Pairs a handoff event type with an optional message; the type defaults to UNKNOWN.
 */
package ai.abe.sdk.android.model.response

data class AbeAIHumanHandoffEvent constructor(
    val type: AbeAIHumanHandoffEventType = AbeAIHumanHandoffEventType.UNKNOWN,
    val message: AbeAIHumanMessage? = null
)
