/*
 * Runs a chat session end to end against two local ChatServer instances. One takes the configured
 * channel id, verify token and base-URL port; the other uses a second channel. After initialize,
 * the OkHttpClient provider is replaced, a subscriber collects events and a user is authenticated.
 * The view model's messages feed an adapter inside a RecyclerView on an activity. Each step sends
 * a message or taps the quick reply, then polls with waitFor until the expected message appears.
 * Finally the environment switches to the second server, the open screen keeps sending, and the
 * repository is cleaned up before both servers stop.
 */
package examples

import ai.abe.sdk.android.DynamicConfig
import ai.abe.sdk.android.EnvChanger
import ai.abe.sdk.android.MainLooperCalls
import ai.abe.sdk.android.abe.AbeAI
import ai.abe.sdk.android.abe.User
import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.viewModel
import ai.abe.sdk.android.events.model.AbeAIEvent
import ai.abe.sdk.android.repository.AbeAIChannelRepository
import ai.abe.sdk.android.view.AbeAIViewModel
import ai.abe.sdk.android.view.messages.AbeAIMessageAdapter
import ai.abe.sdk.android.view.messages.TypingFooterLayoutManager
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.Properties
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.chat.ChatServer

/** A host app chatting through the SDK with the stand-in chat server; prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class ChatExample {

    @Test
    fun chat() {
        val app = RuntimeEnvironment.getApplication()
        val config = Properties().apply { app.assets.open("abeai_config.properties").use(::load) }
        // Channel id, verify token and listening port all come from the same properties file in
        // the app's assets.
        val server = ChatServer(config.getProperty("CHANNEL_CONNECTOR_CHANNEL_ID"), config.getProperty("CHANNEL_CONNECTOR_VERIFY_TOKEN"))
            .start(config.getProperty("CHANNEL_CONNECTOR_BASE_URL").toHttpUrl().port)
        val other = ChatServer("other-channel", "other-token").start()

        AbeAI.initialize(app)
        // Set after AbeAI.initialize, so this provider replaces whatever was registered for
        // OkHttpClient before the client is first requested.
        singletonProviders[OkHttpClient::class] = { MainLooperCalls.client } // answers on the main thread, as on a device
        val events = mutableListOf<AbeAIEvent>()
        // Every event is printed and kept; the environment switch later waits on the last one.
        AbeAI.registerSubscriber { println("event: $it"); events += it }
        AbeAI.authenticate(User(id = "u-1", authToken = "token-1", firstName = "Ana"))

        val adapter = AbeAIMessageAdapter()
        // The list must sit in an activity's content view so its layout manager lays out item
        // views and a view holder can later be found and clicked.
        val list = RecyclerView(app).also { it.layoutManager = TypingFooterLayoutManager(app); it.adapter = adapter }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(list)
        val store = ViewModelStore()
        // A standalone ViewModelStore owns the view model, so onCleared runs only if that store is
        // cleared, which this code does not do.
        val viewModel = viewModel<AbeAIViewModel>(object : ViewModelStoreOwner {
            override fun getViewModelStore() = store
        })
        viewModel.messages.observeForever {
            adapter.submitList(it)
            println("messages: " + it.joinToString(" | ") { m -> "${m.name}: ${m.text.ifEmpty { "…" }}" })
        }
        viewModel.title.observeForever { println("title: $it") }
        // Observers are registered first, so the messages and title published once resume attaches
        // the screen are printed.
        viewModel.resume()

        // The greeting is complete once a quick reply message is last in the list.
        waitFor { adapter.currentList.lastOrNull() is AbeAIMessage.AbeAIQuickReplyMessage }
        viewModel.sendMessage("Hello 👋")
        waitFor { adapter.currentList.any { it.text == "Ana, you said: Hello 👋" } && adapter.currentList.last() is AbeAIMessage.AbeAIQuickReplyMessage }
        viewModel.sendMessage("What can you do?")
        waitFor { adapter.currentList.any { it.text.endsWith("What can you do?") && it.name == "Abe" } }
        list.scrollToPosition(adapter.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Scrolling and idling first bind the last position's view holder; !! throws if it is
        // still not bound.
        list.findViewHolderForAdapterPosition(adapter.itemCount - 1)!!.itemView.performClick() // the quick reply
        // Tapping the quick reply ends with a message under the human agent name the server
        // defines.
        waitFor { adapter.currentList.lastOrNull()?.name == ChatServer.HUMAN_AGENT_NAME }

        // trimEnd drops the trailing slash, since the config is kept without one and the Retrofit
        // provider appends it.
        EnvChanger.updateEnv(DynamicConfig(other.baseUrl.trimEnd('/'), "other-channel", "other-token"))
        // Nothing has touched the rebuilt repository yet, so the new conversation's greeting is
        // reported as one unread message.
        waitFor { events.last() == AbeAIEvent.UnreadMessagesEvent(1) } // the new conversation's greeting, unread
        // sendMessage goes through the view model's repository getter, which sees a different
        // repository and calls resume before sending.
        viewModel.sendMessage("Still there?") // the open screen follows the switch
        waitFor { adapter.currentList.any { it.text.endsWith("you said: Still there?") } }

        get<AbeAIChannelRepository>().cleanup()
        server.stop()
        other.stop()
    }

    /**
     * Polls up to 100 times, advancing the main looper 50 ms and sleeping 20 ms each round; if the
     * condition never holds it returns without error.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
