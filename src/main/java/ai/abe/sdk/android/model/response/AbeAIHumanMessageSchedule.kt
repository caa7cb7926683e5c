/*
 * Holds a message's response delay in milliseconds, which is zero when not given.
 */
package ai.abe.sdk.android.model.response

data class AbeAIHumanMessageSchedule constructor(
    val responseDelayMilliseconds: Long = 0L
)
