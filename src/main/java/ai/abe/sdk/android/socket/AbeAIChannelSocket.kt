package ai.abe.sdk.android.socket

import ai.abe.sdk.android.socket.model.AbeAISocketEvent
import ai.abe.sdk.android.socket.model.AbeAISocketEventType
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Class used for creating WebSocket connections to Abe AI.
 *
 * @param gson The [Gson] instance to use for serialization
 * @param socketFactory The [AbeAISocketFactory] instance to use for creating [WebSocket]s.
 */
internal class AbeAIChannelSocket(
    private val gson: Gson,
    private val socketFactory: AbeAISocketFactory
) : WebSocketListener() {

    companion object {
        private const val TAG = "ABEAI"
        private const val CODE_CLOSURE_NORMAL = 1000
        private const val RECONNECT_DELAY_MILLIS = 5000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null

    private var conversationId: String? = null
    private var channelSocketListener: AbeAIChannelSocketListener? = null

    @Throws(IOException::class)
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Reading the body consumes it, so nothing else can read it after this log call.
        Log.d(TAG, "WebSocket is open: ${response.code} | ${response.body?.string()}")

        channelSocketListener?.onEvent(
            AbeAISocketEvent(type = AbeAISocketEventType.SOCKET_OPEN)
        )
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            // Malformed JSON is caught below and reported as UNKNOWN; well-formed JSON with
            // unrecognised fields still parses into an event, and a type Gson cannot match is
            // read as null, so it is reported as UNKNOWN too.
            val socketEvent = gson.fromJson(text, AbeAISocketEvent::class.java).let {
                if ((it.type as AbeAISocketEventType?) == null) it.copy(type = AbeAISocketEventType.UNKNOWN) else it
            }

            Log.d(TAG, "WebSocket received message: $socketEvent")

            channelSocketListener?.onEvent(socketEvent)
        } catch (ex: JsonSyntaxException) {
            Log.e(TAG, "Encountered unknown event")
            channelSocketListener?.onEvent(
                AbeAISocketEvent(type = AbeAISocketEventType.UNKNOWN)
            )
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "WebSocket is closing: $code | $reason")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "WebSocket has closed: $code | $reason")
    }

    /**
     * Reconnects after a pause with the same conversation ID, with no retry limit, unless
     * closeSocket or initialize has replaced the failed socket meanwhile.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e(TAG, "WebSocket Failure: $t | [${t.message}]")

        // Attempt reconnection after a pause, so a lasting failure does not reconnect in a tight loop
        handler.postDelayed({ if (socket === webSocket) conversationId?.let { createSocket(it) } }, RECONNECT_DELAY_MILLIS)
    }

    /**
     * Initialize the socket.
     *
     * @param conversationId The conversation ID for the WebSocket to connect to.
     * @param channelSocketListener A [AbeAIChannelSocketListener] for listening to the various events produced by the WebSocket.
     */
    fun initialize(conversationId: String, channelSocketListener: AbeAIChannelSocketListener) {
        // A non-null conversation ID means a socket may still be live; closing it first keeps only
        // one socket per instance.
        if (this.conversationId != null) {
            closeSocket()
        }

        this.conversationId = conversationId
        this.channelSocketListener = channelSocketListener

        createSocket(conversationId)
    }

    /**
     * Closes the current [WebSocket] and sets it to `null`.
     */
    fun closeSocket() {
        // Cleared before closing so that a failure raised by the close finds no conversation ID
        // and does not reconnect.
        conversationId = null
        channelSocketListener = null

        // Code 1000 signals a normal closure to the server.
        socket?.close(CODE_CLOSURE_NORMAL, "Closing chat")
        socket = null
    }

    /**
     * Replaces the socket reference without closing the previous one; callers close it first or
     * reach here after a failure.
     */
    private fun createSocket(conversationId: String) {
        socket = socketFactory.newSocket(conversationId, this)
    }

}
