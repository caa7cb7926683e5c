package ai.abe.sdk.android.socket.model

/**
 * Class for representing events emitted through the [WebSocket].
 *
 * @param type The [AbeAISocketEventType] of the socket event.
 * @param payload The [AbeAISocketTypingPayload] for typing update events.
 */
data class AbeAISocketEvent(
    val type: AbeAISocketEventType = AbeAISocketEventType.UNKNOWN,
    val payload: AbeAISocketTypingPayload? = null
)
