/*
 * Holds one human message; all three text fields may be null, and the schedule defaults to zero
 * delay.
 */
package ai.abe.sdk.android.model.response

data class AbeAIHumanMessage(
    val name: String? = null,
    val text: String? = null,
    val agentId: String? = null,
    val schedule: AbeAIHumanMessageSchedule = AbeAIHumanMessageSchedule()
)
