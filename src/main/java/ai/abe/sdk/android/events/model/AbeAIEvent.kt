/*
 * Sealed event hierarchy whose one case carries an unread message count.
 */
package ai.abe.sdk.android.events.model

sealed class AbeAIEvent {
    data class UnreadMessagesEvent(
        val count: Int
    ) : AbeAIEvent()
}
