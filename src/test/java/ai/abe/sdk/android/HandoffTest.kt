/*
 * Tests a handoff to a human agent and back. Tapping the quick reply brings in Dana, and the view
 * model's title and agent switch to her. Her answer follows a typing row named after her. Sending
 * "bye" is answered with her leaving, and title and agent return to the assistant.
 */
package ai.abe.sdk.android

import ai.abe.sdk.android.model.response.AbeAIResponseSourceType
import ai.abe.sdk.android.view.messages.model.AbeAIAgent
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HandoffTest : ChatTestBase() {

    @Test
    fun humanAgentTakesOverShowsTypingAndHandsBack() {
        val viewModel = attachViewModel()
        waitUntil("the quick reply") { latest.lastOrNull() is AbeAIMessage.AbeAIQuickReplyMessage }

        // The quick reply object itself is sent, not its text.
        viewModel.sendQuickReply((latest.last() as AbeAIMessage.AbeAIQuickReplyMessage).quickReply)

        waitUntil("the human agent") { "Hi, I'm Dana. How can I help?" in texts() }
        waitUntil("the agent's title") { viewModel.title.value == "Dana" }
        assertEquals(AbeAIAgent(AbeAIResponseSourceType.HUMAN_AGENT, "Dana"), viewModel.agent.value)

        viewModel.sendMessage("my card")

        val answer = "Dana here. About \"my card\": let me check."
        // The answer must be shown and the typing row gone from the newest list.
        waitUntil("Dana's answer") { answer in texts() && latest.none { it is AbeAIMessage.AbeAITypingMessage } }
        // Every recorded list is searched, because the newest one no longer holds the typing row.
        assertTrue("typing row shown", shown.any { list -> list.any { it is AbeAIMessage.AbeAITypingMessage && it.name == "Dana" } })

        viewModel.sendMessage("bye")

        waitUntil("the handoff to end") { "Dana has left the chat. Anything else?" in texts() }
        waitUntil("the assistant's title") { viewModel.title.value == "Money Helper" }
        // The agent value returns to the AI source named "Abe", and the title to "Money Helper".
        assertEquals(AbeAIAgent(AbeAIResponseSourceType.AI_AGENT, "Abe"), viewModel.agent.value)
    }
}
