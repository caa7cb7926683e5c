/*
 * Drives AbeAI with the stub chat server and the harness from ChatTestBase. The first test checks
 * three things about a subscriber that registers late. It is first handed the latest event at
 * once. Later events reach it only when the main looper runs. Unregistering stops delivery while a
 * second probe subscriber shows events still flow. The second test changes the environment to a
 * second ChatServer. It then checks that the open conversation closes on the first server, starts
 * with an initialize intent on the second, and keeps working in the attached view model.
 */
package ai.abe.sdk.android

import ai.abe.sdk.android.abe.AbeAI
import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.events.AbeAIEventSubscriber
import ai.abe.sdk.android.events.model.AbeAIEvent
import ai.abe.sdk.android.events.model.AbeAIEvent.UnreadMessagesEvent
import ai.abe.sdk.android.repository.AbeAIChannelRepository
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.chat.ChatServer

class SubscriberAndEnvironmentTest : ChatTestBase() {

    @Test
    fun subscriberGetsTheLatestEventThenLiveOnesOnTheMainLooper() {
        // The probe uses a thread-safe list because the subscriber lambda appends to it while
        // waitUntil reads it.
        val probe = CopyOnWriteArrayList<AbeAIEvent>()
        val probeSubscriber = AbeAIEventSubscriber { probe += it }
        AbeAI.registerSubscriber(probeSubscriber)
        AbeAI.startNewConversation()
        // Waiting for the greeting's UnreadMessagesEvent(1) makes sure a latest event exists
        // before the subscriber under test registers.
        waitUntil("the unread greeting") { UnreadMessagesEvent(1) in probe }

        assertTrue(AbeAI.registerSubscriber(subscriber))
        // Registering hands over the latest event straight away, so events holds exactly that one
        // replayed event.
        assertEquals(listOf(UnreadMessagesEvent(1)), events)
        assertTrue(AbeAI.hasSubscriber(subscriber))

        // mark records where the probe stands, so the later wait only counts events that arrive
        // after this point.
        val mark = probe.size
        AbeAI.startNewConversation()
        // Live events are posted to the main looper, so until idle() runs only the replayed event
        // is present.
        assertEquals("not before the main looper runs", 1, events.size)
        shadowOf(Looper.getMainLooper()).idle()
        // The new conversation first resets the unread count, which arrives as
        // UnreadMessagesEvent(0).
        assertEquals(UnreadMessagesEvent(0), events[1])

        val delivered = events.size
        assertTrue(AbeAI.unregisterSubscriber(subscriber))
        assertFalse(AbeAI.hasSubscriber(subscriber))
        // Delivery to the probe shows events are still flowing, so an unchanged events size proves
        // the unregistered subscriber got none.
        waitUntil("the next greeting to be counted") { UnreadMessagesEvent(1) in probe.drop(mark) }
        assertEquals(delivered, events.size)
        // AbeAI is shared across tests, so the probe is removed before the test ends.
        AbeAI.unregisterSubscriber(probeSubscriber)
    }

    @Test
    fun switchingEnvironmentMovesTheConversationToTheNewServer() {
        val viewModel = attachViewModel()
        // The switch only means something once the first server holds a conversation with an open
        // socket.
        waitUntil("the first socket") { server.conversationIds.isNotEmpty() && conversation.socket != null }
        val old = conversation
        val other = ChatServer("other-channel", "other-token").start()
        try {
            AbeAI.registerSubscriber(subscriber)
            // The new config takes the second server's base URL without its trailing slash, plus
            // that server's channel and token.
            EnvChanger.updateEnv(DynamicConfig(other.baseUrl.trimEnd('/'), "other-channel", "other-token"))

            // Two recorded events on the new conversation are needed before the first one is
            // inspected below.
            waitUntil("the new conversation") {
                other.conversationIds.isNotEmpty() && other.conversation(other.conversationIds[0]).let {
                    it.socket != null && it.events.size == 2
                }
            }
            val sent = other.conversation(other.conversationIds[0]).events[0].getAsJsonObject("payload")
            // The intent sits three levels deep: payload, then message, then payload.
            assertEquals("CONVERSATION_INITIALIZE", sent.getAsJsonObject("message").getAsJsonObject("payload").get("intent").asString)
            waitUntil("the old socket to close") { old.socket == null }
            // The old server still has only its single conversation, so the switch did not open
            // another one there.
            assertEquals(1, server.conversationIds.size)

            waitUntil("B's greeting, unread on the open screen") { events.last() == UnreadMessagesEvent(1) }
            viewModel.sendMessage("hello")
            waitUntil("B's greeting and answer on the open screen") {
                // The screen shows, in order, B's greeting, the user's text, the echoed reply and
                // the "Talk to a person" entry.
                texts(viewModel.messages.value!!) == listOf("Hi there! How can I help you today?", "hello", "You said: hello", "Talk to a person")
            }
            assertEquals(1, other.conversationIds.size)
            assertEquals(null, viewModel.error.value)
        } finally {
            // The finally block cleans up the repository and stops the second server even when an
            // assertion fails.
            get<AbeAIChannelRepository>().cleanup()
            other.stop()
        }
    }
}
