package ai.abe.sdk.android

import ai.abe.sdk.android.abe.AbeAI
import ai.abe.sdk.android.config.ConfigModule
import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import ai.abe.sdk.android.di.viewModel
import ai.abe.sdk.android.events.AbeAIEventSubscriber
import ai.abe.sdk.android.events.model.AbeAIEvent
import ai.abe.sdk.android.repository.AbeAIChannelRepository
import ai.abe.sdk.android.repository.RepositoryModule
import ai.abe.sdk.android.service.AbeAIUICallback
import ai.abe.sdk.android.service.ServiceModule
import ai.abe.sdk.android.session.SessionManager
import ai.abe.sdk.android.view.AbeAIViewModel
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import java.time.Duration
import java.util.Properties
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.chat.ChatServer

/**
 * On a device Retrofit answers on the main thread; on the JVM it would answer on okhttp's threads.
 * This runs each HTTP call on the main looper, as a device delivers its answer, and leaves a
 * websocket's reader loop its own thread.
 */
object MainLooperCalls : AbstractExecutorService() {
    /**
     * Daemon threads let the JVM exit while a socket is still open.
     */
    private val sockets = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // A runnable with no public getRequest throws here. Okhttp's queued calls have one.
        val request = command.javaClass.getMethod("getRequest").invoke(command) as Request
        // A websocket handshake carries Upgrade. Its reader loop blocks, so on the main looper it
        // would stall every other call.
        if (request.header("Upgrade") != null) sockets.execute(command) else main.post(command)
    }

    /**
     * Never shuts down: this one object serves every client built from it for the whole run.
     */
    override fun shutdown() = Unit
    override fun shutdownNow(): List<Runnable> = emptyList()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = false

    /**
     * Lazy and built once, so every test shares one client and one dispatcher.
     */
    val client: OkHttpClient by lazy { OkHttpClient.Builder().dispatcher(Dispatcher(this)).build() }
}

/** Starts the stand-in chat server and points the SDK at it. */
@RunWith(RobolectricTestRunner::class)
abstract class ChatTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected val config = Properties().apply { app.assets.open("abeai_config.properties").use(::load) }
    /**
     * A key missing from the asset makes getProperty return null, which fails here on assignment
     * to String.
     */
    protected val channel: String = config.getProperty("CHANNEL_CONNECTOR_CHANNEL_ID")
    protected val token: String = config.getProperty("CHANNEL_CONNECTOR_VERIFY_TOKEN")
    protected val server = ChatServer(channel, token)
    protected val events: MutableList<AbeAIEvent> = CopyOnWriteArrayList()
    protected val subscriber = AbeAIEventSubscriber { events += it }
    protected val shown: MutableList<List<AbeAIMessage>> = CopyOnWriteArrayList()

    @Before
    fun startServerAndSdk() {
        server.start()
        AbeAI.initialize(app)
        // Clears any user a previous test signed in, so it is not sent.
        get<SessionManager>().user = null
        singletonProviders[OkHttpClient::class] = { MainLooperCalls.client }
        // Dropping the cached client makes the next get build it from the provider above.
        singletons.remove(OkHttpClient::class)
        // State outlives a test, so each one rebuilds the layers as switchEnvironment does, on its
        // own server; the other settings come from the host's config asset.
        ConfigModule.rebuildConfigLayer(DynamicConfig(server.baseUrl.trimEnd('/'), channel, token))
        // Built in order: each layer takes what the one before it built.
        ServiceModule.rebuildServiceLayer()
        RepositoryModule.rebuildRepositoryLayer()
    }

    @After
    fun stopSdkAndServer() {
        AbeAI.unregisterSubscriber(subscriber)
        get<AbeAIChannelRepository>().cleanup()
        server.stop()
    }

    protected fun attachViewModel(): AbeAIViewModel {
        val store = ViewModelStore()
        return viewModel<AbeAIViewModel>(object : ViewModelStoreOwner {
            override fun getViewModelStore() = store
        }).apply {
            resume()
            // Records every list the view model is handed; its LiveData keeps only the newest.
            val viewModel = this
            // Every other callback is forwarded unchanged. Each list is recorded before the view
            // model sees it.
            get<AbeAIChannelRepository>().setUICallback(object : AbeAIUICallback by viewModel {
                override fun onMessages(messages: List<AbeAIMessage>) {
                    shown += messages
                    viewModel.onMessages(messages)
                }
            })
        }
    }

    /**
     * Empty until the first list arrives.
     */
    protected val latest: List<AbeAIMessage> get() = shown.lastOrNull().orEmpty()

    protected fun texts(messages: List<AbeAIMessage> = latest) = messages.map { it.text }

    /**
     * The newest conversation; this throws if the server has none yet.
     */
    protected val conversation: ChatServer.Conversation get() = server.conversation(server.conversationIds.last())

    /** Runs the main looper (its clock too) until the condition holds. */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        // 400 rounds advance the looper clock by 20 s in all. The 10 ms sleeps, 4 s in total, let
        // socket and server threads run.
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what; shown: ${texts()} events=$events server=${server.conversationIds.map { server.conversation(it).events.size to (server.conversation(it).socket != null) }}")
    }
}
