/*
 * Lists response event types; UNKNOWN is the default type in AbeAIResponseEvent.
 */
package ai.abe.sdk.android.model.response

enum class AbeAIResponseEventType {
    MESSAGE_SENT,
    MESSAGE_RECEIVED,
    HUMAN_HANDOFF_SESSION_ENDED,
    UNKNOWN
}
