/*
 * Renders the view model's messages in a real RecyclerView inside a Robolectric activity, checking
 * each row kind. It checks the view holder class, names, logo and time-since visibility. It also
 * checks that the typing row sits at the bottom and that tapping the quick reply sends its intent
 * and brings the agent.
 */
package ai.abe.sdk.android

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.view.messages.AbeAIAssistantViewHolder
import ai.abe.sdk.android.view.messages.AbeAIMessageAdapter
import ai.abe.sdk.android.view.messages.AbeAIQuickReplayViewHolder
import ai.abe.sdk.android.view.messages.AbeAITypingViewHolder
import ai.abe.sdk.android.view.messages.AbeAIUserViewHolder
import ai.abe.sdk.android.view.messages.TypingFooterLayoutManager
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessageListTest : ChatTestBase() {

    private val adapter = AbeAIMessageAdapter()
    private val list = RecyclerView(app).apply {
        layoutManager = TypingFooterLayoutManager(app)
        adapter = this@MessageListTest.adapter
    }

    init {
        // Set as the activity's content so the list is measured and laid out and has a height.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(list)
    }

    private fun rows(): List<RecyclerView.ViewHolder> {
        // Running the main looper lets the adapter's submitted list and layout settle. Without
        // that, findViewHolderForAdapterPosition would return null and fail the !!.
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until adapter.itemCount).map { list.findViewHolderForAdapterPosition(it)!! }
    }

    private fun RecyclerView.ViewHolder.text(id: Int) = itemView.findViewById<TextView>(id).text.toString()

    private fun RecyclerView.ViewHolder.timeSinceShown() = itemView.findViewById<View>(R.id.time_since).visibility == View.VISIBLE

    @Test
    fun rowsOfEachKindAndAQuickReplyTapSendsItsIntent() {
        val viewModel = attachViewModel()
        // Observed forever because no lifecycle owner exists; the adapter receives every list the
        // LiveData emits.
        viewModel.messages.observeForever(adapter::submitList)

        waitUntil("the typing row") { adapter.currentList.lastOrNull() is AbeAIMessage.AbeAITypingMessage }
        val typing = rows().last()
        assertTrue(typing is AbeAITypingViewHolder)
        assertEquals("Abe is typing…", typing.text(R.id.message_body))
        // The list's height equals the typing row's bottom, so the layout manager keeps that row
        // pinned to the bottom even with few rows.
        assertEquals("typing row kept at the bottom", list.height, typing.itemView.bottom)

        waitUntil("the greeting") { adapter.currentList.lastOrNull() is AbeAIMessage.AbeAIQuickReplyMessage }
        // Destructuring takes the first two rows, the greeting and the quick reply.
        val (greeting, quickReply) = rows()
        assertTrue(greeting is AbeAIAssistantViewHolder && quickReply is AbeAIQuickReplayViewHolder)
        assertEquals("Abe", greeting.text(R.id.message_name))
        val logo = greeting.itemView.findViewById<ImageView>(R.id.message_logo).drawable
        // The drawable's source resource id is compared with launch_icon; a missing drawable
        // yields null and fails.
        assertEquals("configured logo shown", R.drawable.launch_icon, logo?.let { shadowOf(it).createdFromResId })
        assertTrue(greeting.timeSinceShown())
        assertTrue(greeting.text(R.id.time_since).contains("minute"))

        // A tap on the quick reply row's background sends it.
        quickReply.itemView.findViewById<View>(R.id.message_background).performClick()

        // Three rows remain: the greeting, the user's quick reply text and Dana's message.
        waitUntil("the human agent") { adapter.currentList.size == 3 && adapter.currentList[2].name == "Dana" }
        val rows = rows()
        assertEquals(listOf(AbeAIAssistantViewHolder::class, AbeAIUserViewHolder::class, AbeAIAssistantViewHolder::class), rows.map { it::class })
        assertEquals("Talk to a person", rows[1].text(R.id.message_body))
        assertEquals("You", rows[1].text(R.id.message_name))
        // Time-since is hidden on the greeting row and shown on Dana's newer assistant row.
        assertEquals(listOf(false, true), listOf(rows[0].timeSinceShown(), rows[2].timeSinceShown()))
        // The third event recorded for the conversation is the quick reply's message, carrying its
        // intent.
        val sent = conversation.events[2].getAsJsonObject("payload").getAsJsonObject("message")
        assertEquals("TALK_TO_AGENT", sent.getAsJsonObject("payload").get("intent").asString)
    }
}
