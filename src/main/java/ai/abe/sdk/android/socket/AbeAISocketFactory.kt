package ai.abe.sdk.android.socket

import ai.abe.sdk.android.config.AbeAIConfigProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Factory class used for creating [WebSocket] instances.
 *
 * @param httpClient The [OkHttpClient] used for constructing [WebSocket]s.
 * @param configProvider The [AbeAIConfigProvider] used for generating WebSocket URLs.
 */
internal class AbeAISocketFactory(
    private val httpClient: OkHttpClient,
    private val configProvider: AbeAIConfigProvider
) {

    companion object {
        /**
         * The three placeholders are filled in order: base URL, channel ID, then conversation ID.
         */
        private const val SOCKET_URL = "%s/%s/custom/conversations/%s/real-time/ws"
    }

    /**
     * Creates a new WebSocket based on the conversation ID.
     *
     * @param conversationId The ID of the conversation to connect to.
     * @param socketListener The [WebSocketListener] instance to attach to the new [WebSocket].
     */
    fun newSocket(
        conversationId: String,
        socketListener: WebSocketListener
    ): WebSocket {
        // The connection starts asynchronously; the socket is returned before it opens, and events
        // arrive later on the given listener.
        return httpClient
            .newWebSocket(
                request = Request
                    .Builder()
                    .url(buildSocketUrl(conversationId))
                    .build(),
                listener = socketListener
            )
    }

    private fun buildSocketUrl(conversationId: String): String {
        // The conversation ID is inserted as given, without URL encoding, so characters such as
        // '/' or '?' change the resulting path.
        return String.format(
            SOCKET_URL,
            configProvider.channelConnectorBaseUrl,
            configProvider.channelConnectorChannelId,
            conversationId
        )
    }

}
