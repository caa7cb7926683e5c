/*
 * Lists handoff event types; UNKNOWN is the default type in AbeAIHumanHandoffEvent.
 */
package ai.abe.sdk.android.model.response

enum class AbeAIHumanHandoffEventType {
    ChatMessage,

    UNKNOWN
}
