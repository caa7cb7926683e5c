/*
 * Tests how the SDK handles failures. A wrong token makes the server refuse the signature, which
 * shows the generic error bubble and creates no conversation. Unknown or malformed socket messages
 * must leave the socket open. A refused socket must wait before reconnecting.
 */
package ai.abe.sdk.android

import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.socket.AbeAIChannelSocket
import ai.abe.sdk.android.socket.AbeAISocketFactory
import android.os.Looper
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ErrorPathsTest : ChatTestBase() {

    @Test
    fun refusedSignatureReachesOnErrorAndShowsTheGenericBubble() {
        EnvChanger.updateEnv(DynamicConfig(server.baseUrl.trimEnd('/'), channel, "wrong-token"))
        // Running the main looper's pending work lets the changed environment apply before the
        // view model attaches.
        shadowOf(Looper.getMainLooper()).idle()

        val viewModel = attachViewModel()

        waitUntil("the error bubble") { texts() == listOf("Sorry, something went wrong. Please try again.") }
        assertEquals("Failed to start conversation. Invalid signature", viewModel.error.value?.message)
        // The refused start request created no conversation on the server.
        assertEquals(0, server.conversationIds.size)
    }

    @Test
    fun unknownSocketMessagesLeaveTheSocketOpen() {
        val viewModel = attachViewModel()
        waitUntil("the greeting") { texts().size == 2 && conversation.socket != null }
        val socket = conversation.socket!!

        // One message has an unknown type and one is not JSON; the next answer, arriving on the
        // same socket object, shows that neither closed it.
        server.notify(conversation, """{"type":"SERVER_PING"}""")
        server.notify(conversation, "not json")
        viewModel.sendMessage("still there?")

        waitUntil("the answer") { "You said: still there?" in texts() }
        assertSame(socket, conversation.socket)
    }

    @Test
    fun aRefusedSocketReconnectsOnlyAfterAPause() {
        val attempts = AtomicInteger()
        // The interceptor counts every request. This client is built without MainLooperCalls, so
        // the socket connects on okhttp's own threads.
        val client = OkHttpClient.Builder().addInterceptor { attempts.incrementAndGet(); it.proceed(it.request()) }.build()
        val socket = AbeAIChannelSocket(Gson(), AbeAISocketFactory(client, get()))
        socket.initialize("no-such-conversation") {}

        Thread.sleep(1000)
        // One second after the refusal there has still been only one attempt.
        assertEquals(1, attempts.get())
        // Each waitUntil step advances the main looper's clock by 50 ms and sleeps 10 ms, allowing
        // up to 20 s of looper time for the second attempt.
        waitUntil("the reconnection") { attempts.get() == 2 }
        socket.closeSocket()
    }
}
