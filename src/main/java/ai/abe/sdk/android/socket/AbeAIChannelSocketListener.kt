package ai.abe.sdk.android.socket

import ai.abe.sdk.android.socket.model.AbeAISocketEvent

/**
 * Callback interface that provides updates to Abe AI WebSocket events.
 *
 */
fun interface AbeAIChannelSocketListener {

    /**
     * Callback method that is invoked for every [AbeAISocketEvent] produced by the WebSocket.
     */
    fun onEvent(event: AbeAISocketEvent)

}
