/*
 * Rebuilds the shared channel repository by cleaning up the stored one and building a replacement.
 * The replacement comes from a provider lambda that resolves each constructor dependency from the
 * DI maps in `singletons`, `factoryProviders` and `singletonProviders`. The lambda is registered
 * in `singletonProviders` and invoked once, so the new instance lands in `singletons` right away.
 */
package ai.abe.sdk.android.repository

import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import ai.abe.sdk.android.events.AbeAIEventBus
import ai.abe.sdk.android.service.AbeAIChannelService
import ai.abe.sdk.android.session.SessionManager
import ai.abe.sdk.android.socket.AbeAIChannelSocket
import android.content.res.Resources
import android.os.Handler

object RepositoryModule: MainRepositoryModule() {
    /**
     * When no repository is stored, or the stored value is not an `AbeAIChannelRepository`, the
     * safe cast yields null and cleanup is skipped.
     */
    fun rebuildRepositoryLayer() {
        // Cleanup the old one
        (singletons[AbeAIChannelRepository::class] as? AbeAIChannelRepository)?.cleanup()

        // Each argument is resolved in a fixed order. A factory result is used first if it casts
        // to the expected type. Otherwise the stored singleton is used, and failing that the
        // singleton provider runs. If all three come up empty, a RuntimeException with
        // `DI_ERROR_MESSAGE` is thrown. Factory results are never cached, so each provider call
        // may receive fresh ones.
        val repositoryProvider: AbeAIChannelRepositoryProvider = {
            DefaultAbeAIChannelRepository(
                resources = factoryProviders[Resources::class]?.invoke() as? Resources ?: (singletons[Resources::class] as? Resources ?: (singletonProviders[Resources::class]?.invoke()?.let {
                    // Storing the provider's result means later lookups for this type hit the
                    // singleton branch instead of invoking the provider again.
                    singletons[Resources::class] = it

                    it as Resources
                } ?: throw RuntimeException(DI_ERROR_MESSAGE))),
                configProvider =  factoryProviders[AbeAIConfigProvider::class]?.invoke() as? AbeAIConfigProvider ?: (singletons[AbeAIConfigProvider::class] as? AbeAIConfigProvider ?: (singletonProviders[AbeAIConfigProvider::class]?.invoke()?.let {
                    singletons[AbeAIConfigProvider::class] = it

                    it as AbeAIConfigProvider
                } ?: throw RuntimeException(DI_ERROR_MESSAGE))),
                sessionManager = factoryProviders[SessionManager::class]?.invoke() as? SessionManager ?: (singletons[SessionManager::class] as? SessionManager ?: (singletonProviders[SessionManager::class]?.invoke()?.let {
                    singletons[SessionManager::class] = it

                    it as SessionManager
                } ?:  throw RuntimeException(DI_ERROR_MESSAGE))),
                abeAIChannelService = factoryProviders[AbeAIChannelService::class]?.invoke() as? AbeAIChannelService ?: (singletons[AbeAIChannelService::class] as? AbeAIChannelService ?: (singletonProviders[AbeAIChannelService::class]?.invoke()?.let {
                    singletons[AbeAIChannelService::class] = it

                    it as AbeAIChannelService
                } ?:  throw RuntimeException(DI_ERROR_MESSAGE))),
                abeAIChannelSocket = factoryProviders[AbeAIChannelSocket::class]?.invoke() as? AbeAIChannelSocket ?: (singletons[AbeAIChannelSocket::class] as? AbeAIChannelSocket ?: (singletonProviders[AbeAIChannelSocket::class]?.invoke()?.let {
                    singletons[AbeAIChannelSocket::class] = it

                    it as AbeAIChannelSocket
                } ?:  throw RuntimeException(DI_ERROR_MESSAGE))),
                typingHandler = factoryProviders[Handler::class]?.invoke() as? Handler ?: (singletons[Handler::class] as? Handler ?: (singletonProviders[Handler::class]?.invoke()?.let {
                    singletons[Handler::class] = it

                    it as Handler
                } ?:  throw RuntimeException(DI_ERROR_MESSAGE))),
                eventBus = factoryProviders[AbeAIEventBus::class]?.invoke() as? AbeAIEventBus ?: (singletons[AbeAIEventBus::class] as? AbeAIEventBus ?: (singletonProviders[AbeAIEventBus::class]?.invoke()?.let {
                    singletons[AbeAIEventBus::class] = it

                    it as AbeAIEventBus
                } ?:  throw RuntimeException(DI_ERROR_MESSAGE)))
            )
        }

        // Registering the provider lets later lookups of the repository type rebuild it through
        // the same resolution rules.
        singletonProviders[AbeAIChannelRepository::class] = repositoryProvider

        // Dependencies are resolved eagerly here, so a missing one throws only after the old
        // repository has already been cleaned up.
        singletons[AbeAIChannelRepository::class] = repositoryProvider()
    }
}
