/*
 * Robolectric tests of the chat flow against the stub server set up by ChatTestBase. They cover a
 * conversation started before any view model, the typing row's order, emoji aliasing on send, and
 * sign-in and sign-out. Each test waits through waitUntil, because answers come over the socket
 * asynchronously.
 */
package ai.abe.sdk.android

import ai.abe.sdk.android.abe.AbeAI
import ai.abe.sdk.android.abe.User
import ai.abe.sdk.android.events.model.AbeAIEvent.UnreadMessagesEvent
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationTest : ChatTestBase() {

    /**
     * Every greeting list ends with a second row, the quick reply "Talk to a person".
     */
    private val greeting = "Hi there! How can I help you today?"

    @Test
    fun startedConversationQueuesEventsUntilTheViewModelAttaches() {
        AbeAI.registerSubscriber(subscriber)
        AbeAI.startNewConversation()

        // With no view model attached, the greeting counts as one unread message, published to the
        // subscriber registered above.
        waitUntil("the greeting to be counted as unread") { UnreadMessagesEvent(1) in events }
        // The first event the server recorded is the initializing message, and its inner payload
        // carries the intent.
        val sent = conversation.events.first().getAsJsonObject("payload").getAsJsonObject("message")
        assertEquals("CONVERSATION_INITIALIZE", sent.getAsJsonObject("payload").get("intent").asString)
        assertTrue("websocket open", conversation.socket != null)

        // The view model attaches after the greeting arrived, so the queued messages must be
        // handed to it.
        val viewModel = attachViewModel()
        waitUntil("the queued greeting") { texts(viewModel.messages.value!!) == listOf(greeting, "Talk to a person") }
        // The newest event must be a count of zero, so attaching clears the unread count.
        waitUntil("the unread count to clear") { events.last() == UnreadMessagesEvent(0) }
    }

    @Test
    fun aiAnswersFollowATypingRow() {
        attachViewModel()
        waitUntil("the greeting") { texts() == listOf(greeting, "Talk to a person") }
        // shown keeps every list handed over. The range check requires that a typing list was
        // found (index not -1) and that it came before the first list holding the answer.
        val typingIndex = shown.indexOfFirst { it.lastOrNull() is AbeAIMessage.AbeAITypingMessage }
        val answerIndex = shown.indexOfFirst { greeting in texts(it) }
        assertTrue("typing row before the answer", typingIndex in 0 until answerIndex)
        assertEquals("Abe", shown[typingIndex].last().name)
    }

    @Test
    fun textIsSentWithEmojiAliasesAndTheAnswerShowsEmojis() {
        val viewModel = attachViewModel()
        waitUntil("the greeting") { greeting in texts() }

        viewModel.sendMessage("Great 👍")

        waitUntil("the answer") { texts() == listOf(greeting, "Great 👍", "You said: Great 👍", "Talk to a person") }
        // The wire carries the alias ":+1:" while the shown answer keeps the emoji. Without
        // sign-in, the user bubble at index 1 is named "You".
        assertEquals("Great :+1:", sentMessages().last().getAsJsonObject("payload").get("utterance").asString)
        assertEquals("You", latest[1].name)
    }

    @Test
    fun authenticatedUserIsSentAndNamesBubblesUntilUnauthenticated() {
        val viewModel = attachViewModel()
        waitUntil("the greeting") { greeting in texts() }
        // The conversation is captured before sign-out, because sign-out opens a second one and
        // the conversation getter then returns the newest.
        val first = conversation

        AbeAI.authenticate(User(id = "u-7", authToken = "token-7", firstName = "Ana"))
        viewModel.sendMessage("hello")

        waitUntil("the answer") { "Ana, you said: hello" in texts() }
        assertEquals("Ana", latest.single { it is AbeAIMessage.AbeAIUserMessage }.name)
        // The user's id and token travel inside the MESSAGE_SENT event of the first conversation.
        val user = first.events.last { it.get("type").asString == "MESSAGE_SENT" }.getAsJsonObject("payload").getAsJsonObject("user")
        assertEquals("u-7", user.get("id").asString)
        assertEquals("token-7", user.getAsJsonObject("authenticationData").get("token").asString)

        AbeAI.unauthenticate()

        waitUntil("the signed-out answer") { texts() == listOf("You are signed out now. Anything else?", "Talk to a person") }
        // After sign-out there are two conversations. sentMessages reads the newest one, whose
        // single message is the unlinking intent and whose initializing event carries a null user.
        assertEquals(2, server.conversationIds.size)
        assertEquals("ACCOUNT_UNLINKING_SUCCESSFUL", sentMessages().single().getAsJsonObject("payload").get("intent").asString)
        assertTrue(conversation.events.first().getAsJsonObject("payload").get("user").isJsonNull)
        // The first conversation's socket closes asynchronously, so this is waited for rather than
        // asserted.
        waitUntil("the first socket to close") { first.socket == null }
    }

    /**
     * The newest conversation's MESSAGE_SENT events, each unwrapped to its message object.
     */
    private fun sentMessages() = conversation.events
        .filter { it.get("type").asString == "MESSAGE_SENT" }
        .map { it.getAsJsonObject("payload").getAsJsonObject("message") }
}
