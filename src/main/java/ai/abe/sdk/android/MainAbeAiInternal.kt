package ai.abe.sdk.android

import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.LibraryModule
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import ai.abe.sdk.android.events.AbeAIEventBus
import ai.abe.sdk.android.events.AbeAIEventSubscriber
import ai.abe.sdk.android.model.AbeAIUser
import ai.abe.sdk.android.repository.AbeAIChannelRepository
import ai.abe.sdk.android.session.SessionManager

import android.content.Context

/**
 * Looks up an instance from the factory providers first, then from the cached singletons,
 * and finally creates and caches one from the singleton providers.
 */
private inline fun <reified T : Any> singletonInstance(): T {
    val kClass = T::class
    // Factory providers win over cached singletons, so a factory type yields a new instance on
    // every call.
    return factoryProviders[kClass]?.invoke() as? T
        ?: singletons[kClass] as? T
        ?: singletonProviders[kClass]?.invoke()?.let {
            // The first instance built from a singleton provider is cached, so later lookups
            // return that same object.
            singletons[kClass] = it
            it as T
        }
        ?: throw RuntimeException(DI_ERROR_MESSAGE)
}

/**
 * This class is the entry point to the ABE AI android Module.
 */
open class MainAbeAiInternal {

    /**
     * Resolved once on first use; later environment switches do not replace this session manager.
     */
    private val sessionManager : SessionManager by lazy {
        singletonInstance<SessionManager>()
    }

    /**
     * Looked up on every access, so calls after switchEnvironment reach the rebuilt repository.
     */
    private val repository : AbeAIChannelRepository
        get() = singletonInstance()

    /**
     * Resolved once on first use and kept for the lifetime of this object.
     */
    private val eventBus: AbeAIEventBus by lazy {
        singletonInstance<AbeAIEventBus>()
    }

  /**
  * Parameters required for initializing.
   * @param applicationContext Application context.
  */
    fun initialize(applicationContext: Context) {
        // Must run before any other method here, or the instance lookup throws RuntimeException.
        LibraryModule.initializeDI(applicationContext)
    }

    /**
     * Clears the session and starts a new conversation.
     */

    fun startNewConversation(){
        // The session is cleared before the repository starts the new conversation.
        sessionManager.clear()
        repository.startNewConversation()
    }

    /**
     * Parameters required for authenticating the user.
     * @param user Verified unique user information.
     */
    fun authenticate(user: AbeAIUser){
        sessionManager.user = user
    }

    /**
     * Unauthenticates the currently authenticated user.
     */

    fun unauthenticate(){
        // The user is cleared from the session before the repository is told to unauthenticate.
        sessionManager.user = null
        repository.unAuthenticateUser()
    }

    /**
     * Parameters required for checking if an event subscriber exists already
     *@param subscriber An interface notifies the subscriber of any new event.
     */


    fun hasSubscriber(subscriber : AbeAIEventSubscriber): Boolean {
        return eventBus.hasSubscriber(subscriber)
    }

    /**
     * Parameters required for registering event subscriber
     * @param subscriber An interface notifies the subscriber of any new event.
     */

    fun registerSubscriber(subscriber: AbeAIEventSubscriber) : Boolean {
        return eventBus.subscribe(subscriber)
    }

    /**
     * Parameters required for unregistering subscriber.
     * @param subscriber An interface notifies the subscriber of any new event.
     */

    fun unregisterSubscriber(subscriber: AbeAIEventSubscriber): Boolean{
        return eventBus.unsubscribe(subscriber)
    }
}
