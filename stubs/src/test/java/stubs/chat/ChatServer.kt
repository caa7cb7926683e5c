/*
 * Stand-in for the chat backend (the channel connector), which can't be had here. It runs on
 * 127.0.0.1 with okhttp's MockWebServer and a Dispatcher that does the server's work: it creates
 * conversations, checks each POST's X-Hub-Signature (HMAC-SHA1 of the body with the verify token),
 * stores sent messages and intents as events, answers each from its content (with a quick reply),
 * runs a human handoff, pages events with a cursor, and sends NEW_EVENTS and AGENT_TYPING_UPDATE
 * notices over each conversation's websocket.
 */
package stubs.chat

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ChatServer(private val channelId: String, private val verifyToken: String) : Dispatcher() {

    companion object {
        const val TALK_TO_AGENT = "TALK_TO_AGENT"
        const val HUMAN_AGENT_NAME = "Dana"
        private const val PAGE_SIZE = 20
    }

    class Conversation(val id: String) {
        val events: MutableList<JsonObject> = CopyOnWriteArrayList()
        @Volatile var socket: WebSocket? = null
        @Volatile var humanAgent: String? = null
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val conversations = ConcurrentHashMap<String, Conversation>()
    val conversationIds: MutableList<String> = CopyOnWriteArrayList()

    fun start(port: Int = 0) = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    val baseUrl: String get() = server.url("/").toString()

    fun stop() = server.shutdown()

    fun conversation(id: String): Conversation = conversations.getValue(id)

    /** What a human agent's console does while the agent types a reply. */
    fun agentTyping(conversationId: String, typing: Boolean) =
        notify(conversation(conversationId), typingNotice(typing))

    /** Sends any text to the conversation's websocket, as a newer server might. */
    fun notify(conversation: Conversation, text: String) = conversation.socket?.send(text) ?: false

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "No URL")
        val segments = url.pathSegments
        if (segments.take(3) != listOf(channelId, "custom", "conversations")) return error(404, "Unknown channel")
        val body = request.body.readUtf8()
        if (request.method == "POST" && request.getHeader("X-Hub-Signature") != sign(body)) {
            return error(401, "Invalid signature")
        }
        val id = segments.getOrNull(3).orEmpty()
        if (id.isEmpty()) {
            if (request.method != "POST") return error(405, "Method not allowed")
            val conversation = Conversation(UUID.randomUUID().toString())
            conversations[conversation.id] = conversation
            conversationIds += conversation.id
            return json(200, JsonObject().apply { addProperty("conversationId", conversation.id) })
        }
        val conversation = conversations[id] ?: return error(404, "Unknown conversation $id")
        return when (segments.drop(4).joinToString("/") to request.method) {
            "events" to "GET" -> page(conversation, url.queryParameter("cursor"))
            "messages" to "POST" -> receive(conversation, JsonParser.parseString(body).asJsonObject)
            "real-time/ws" to "GET" -> MockResponse().withWebSocketUpgrade(socketListener(conversation))
            else -> error(404, "Not found")
        }
    }

    /** A request without a body is signed by the SDK as an empty JSON object. */
    private fun sign(body: String): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(verifyToken.toByteArray(), "HmacSHA1")) }
        return "sha1=" + mac.doFinal(body.ifEmpty { "{}" }.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun page(conversation: Conversation, cursor: String?): MockResponse {
        val from = cursor?.toIntOrNull() ?: 0
        val events = conversation.events.drop(from).take(PAGE_SIZE)
        return json(200, JsonObject().apply {
            add("events", JsonArray().apply { events.forEach(::add) })
            addProperty("nextCursor", (from + events.size).toString())
        })
    }

    private fun receive(conversation: Conversation, request: JsonObject): MockResponse {
        val message = request.getAsJsonObject("message")
        val payload = message.getAsJsonObject("payload")
        val user = request.get("user")?.takeIf { it.isJsonObject }?.asJsonObject
        val name = user?.get("firstName")?.takeIf { !it.isJsonNull }?.asString
        conversation.events += event(conversation, "MESSAGE_SENT", JsonObject().apply {
            add("message", message)
            add("user", user)
        })
        // A human agent types before each answer to a text; the AI agent's typing shows on the device.
        val humanTyping = conversation.humanAgent != null && message.get("type").asString == "TEXT"
        if (humanTyping) notify(conversation, typingNotice(true))
        val replies = when (message.get("type").asString) {
            "INTENT" -> answerIntent(conversation, payload.get("intent").asString, name)
            else -> answerText(conversation, payload.get("utterance").asString, name)
        }
        conversation.events += replies
        notify(conversation, """{"type":"NEW_EVENTS"}""")
        if (humanTyping) notify(conversation, typingNotice(false))
        return json(200, JsonObject().apply {
            add("messages", JsonArray().apply { replies.forEach { add(textOf(it)) } })
        })
    }

    private fun answerIntent(conversation: Conversation, intent: String, name: String?): List<JsonObject> =
        when (intent) {
            "CONVERSATION_INITIALIZE" ->
                listOf(aiEvent(conversation, "Hi ${name ?: "there"}! How can I help you today?"))
            "ACCOUNT_UNLINKING_SUCCESSFUL" ->
                listOf(aiEvent(conversation, "You are signed out now. Anything else?"))
            TALK_TO_AGENT -> {
                conversation.humanAgent = HUMAN_AGENT_NAME
                listOf(humanEvent(conversation, "Hi${name?.let { " $it" } ?: ""}, I'm $HUMAN_AGENT_NAME. How can I help?",
                    "HUMAN_HANDOFF_SESSION_INITIALIZATION_SUCCEEDED"))
            }
            else -> listOf(aiEvent(conversation, "Sorry, I can't do \"$intent\" yet."))
        }

    private fun answerText(conversation: Conversation, utterance: String, name: String?): List<JsonObject> {
        val agent = conversation.humanAgent ?: return listOf(
            aiEvent(conversation, "${name?.let { "$it, you" } ?: "You"} said: $utterance")
        )
        if (!utterance.contains("bye", ignoreCase = true)) {
            return listOf(humanEvent(conversation, "$agent here. About \"$utterance\": let me check."))
        }
        conversation.humanAgent = null
        return listOf(aiEvent(conversation, "$agent has left the chat. Anything else?", type = "HUMAN_HANDOFF_SESSION_ENDED"))
    }

    private fun aiEvent(conversation: Conversation, text: String, type: String = "MESSAGE_RECEIVED") =
        event(conversation, type, JsonObject().apply {
            add("source", source("AI_AGENT", null))
            add("payload", JsonObject().apply {
                add("EMBEDDED_MOBILE", JsonObject().apply {
                    add("messages", JsonArray().apply { add(messagePayload(text)) })
                    add("quickReplies", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("type", "TEXT")
                            add("payload", JsonObject().apply {
                                addProperty("text", "Talk to a person")
                                addProperty("intent", TALK_TO_AGENT)
                            })
                        })
                    })
                })
            })
        })

    private fun humanEvent(conversation: Conversation, text: String, intent: String = "NONE") =
        event(conversation, "MESSAGE_RECEIVED", JsonObject().apply {
            addProperty("intent", intent)
            add("source", source("HUMAN_AGENT", conversation.humanAgent))
            add("humanHandoffProvider", JsonObject().apply {
                addProperty("type", "SALESFORCE")
                add("payload", JsonObject().apply {
                    add("event", JsonObject().apply {
                        addProperty("type", "ChatMessage")
                        add("message", JsonObject().apply {
                            addProperty("name", conversation.humanAgent)
                            addProperty("text", text)
                        })
                    })
                })
            })
        })

    private fun event(conversation: Conversation, type: String, payload: JsonObject) = JsonObject().apply {
        addProperty("id", "${conversation.id}-e${conversation.events.size}")
        addProperty("timestamp", Instant.now().toString())
        addProperty("type", type)
        add("payload", payload)
    }

    private fun source(type: String, displayName: String?) = JsonObject().apply {
        addProperty("type", type)
        addProperty("displayName", displayName)
    }

    private fun messagePayload(text: String) = JsonObject().apply {
        add("payload", JsonObject().apply { addProperty("text", text) })
    }

    /** The reply's text as a message entry of the POST's answer. */
    private fun textOf(event: JsonObject): JsonObject {
        val payload = event.getAsJsonObject("payload")
        val text = payload.getAsJsonObject("payload")?.getAsJsonObject("EMBEDDED_MOBILE")
            ?.getAsJsonArray("messages")?.get(0)?.asJsonObject?.getAsJsonObject("payload")?.get("text")
            ?: payload.getAsJsonObject("humanHandoffProvider").getAsJsonObject("payload")
                .getAsJsonObject("event").getAsJsonObject("message").get("text")
        return messagePayload(text.asString)
    }

    private fun typingNotice(typing: Boolean) =
        """{"type":"AGENT_TYPING_UPDATE","payload":{"aiAgentTyping":false,"humanAgentTyping":$typing}}"""

    private fun socketListener(conversation: Conversation) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            conversation.socket = webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (conversation.socket === webSocket) conversation.socket = null
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (conversation.socket === webSocket) conversation.socket = null
        }
    }

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(code, JsonObject().apply { addProperty("error", message) })
}
