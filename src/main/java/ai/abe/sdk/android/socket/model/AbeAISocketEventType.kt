package ai.abe.sdk.android.socket.model

/**
 * Enum class for keeping track of the various [AbeAISocketEvent] types.
 */
enum class AbeAISocketEventType {

    /**
     * 'WebSocket Connected'
     */
    SOCKET_OPEN,

    /**
     * 'New events'
     */
    NEW_EVENTS,

    /**
     * 'Agent Typing Update'
     */
    AGENT_TYPING_UPDATE,

    /**
     * Encountered an unknown event or there was an error parsing the event from the [WebSocket].
     */
    UNKNOWN

}
