package ai.abe.sdk.android.socket.model

/**
 * Payload used to represent typing data sent over the [WebSocket].
 *
 * @param aiAgentTyping Whether or not the AI Agent is currently typing.
 * @param humanAgentTyping Whether or not a human agent is currently typing.
 */
data class AbeAISocketTypingPayload(
    val aiAgentTyping: Boolean,
    val humanAgentTyping: Boolean
)
