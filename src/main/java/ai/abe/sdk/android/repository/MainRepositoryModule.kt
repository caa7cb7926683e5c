/*
 * Registers, when constructed, a lazy provider that builds a DefaultAbeAIChannelRepository from
 * seven dependencies taken from the shared DI maps. Each dependency is looked up in the same
 * order: a factory provider first, then an already cached singleton, then a singleton provider
 * whose result is cached into singletons before use. If all three miss, the lookup throws a
 * RuntimeException with DI_ERROR_MESSAGE, so every dependency must be registered before the
 * repository provider is invoked. Nothing is resolved until that provider runs, so the order in
 * which modules register their entries does not matter until then.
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

open class MainRepositoryModule {
    /**
     * Runs on every instantiation, so creating another module or a subclass replaces the
     * repository entry in singletonProviders with a new lambda.
     */
    init {
        // Each call of this lambda resolves the dependencies again and returns a new repository
        // instance; the lambda does not store the repository itself in singletons.
        singletonProviders[AbeAIChannelRepository::class] = {
                val res = factoryProviders[Resources::class]?.invoke() as? Resources
                    ?: singletons[Resources::class] as? Resources
                    ?: singletonProviders[Resources::class]?.invoke()?.let {
                        // Caching here means a later lookup hits singletons and does not invoke
                        // the provider again. A provider result that is not a Resources fails the
                        // cast with ClassCastException instead of falling through to the throw.
                        singletons[Resources::class] = it
                        it as Resources
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                val configProvider = factoryProviders[AbeAIConfigProvider::class]?.invoke() as? AbeAIConfigProvider
                    ?: singletons[AbeAIConfigProvider::class] as? AbeAIConfigProvider
                    ?: singletonProviders[AbeAIConfigProvider::class]?.invoke()?.let {
                        singletons[AbeAIConfigProvider::class] = it
                        it as AbeAIConfigProvider
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                val sessionManager = factoryProviders[SessionManager::class]?.invoke() as? SessionManager
                    ?: singletons[SessionManager::class] as? SessionManager
                    ?: singletonProviders[SessionManager::class]?.invoke()?.let {
                        singletons[SessionManager::class] = it
                        it as SessionManager
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                val channelService = factoryProviders[AbeAIChannelService::class]?.invoke() as? AbeAIChannelService
                    ?: singletons[AbeAIChannelService::class] as? AbeAIChannelService
                    ?: singletonProviders[AbeAIChannelService::class]?.invoke()?.let {
                        singletons[AbeAIChannelService::class] = it
                        it as AbeAIChannelService
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                val channelSocket = factoryProviders[AbeAIChannelSocket::class]?.invoke() as? AbeAIChannelSocket
                    ?: singletons[AbeAIChannelSocket::class] as? AbeAIChannelSocket
                    ?: singletonProviders[AbeAIChannelSocket::class]?.invoke()?.let {
                        singletons[AbeAIChannelSocket::class] = it
                        it as AbeAIChannelSocket
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                val handler = factoryProviders[Handler::class]?.invoke() as? Handler
                    ?: singletons[Handler::class] as? Handler
                    ?: singletonProviders[Handler::class]?.invoke()?.let {
                        // The same Handler instance is then shared with any other consumer that
                        // resolves Handler from singletons, unless a factory provider for Handler
                        // is registered.
                        singletons[Handler::class] = it
                        it as Handler
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                val eventBus = factoryProviders[AbeAIEventBus::class]?.invoke() as? AbeAIEventBus
                    ?: singletons[AbeAIEventBus::class] as? AbeAIEventBus
                    ?: singletonProviders[AbeAIEventBus::class]?.invoke()?.let {
                        singletons[AbeAIEventBus::class] = it
                        it as AbeAIEventBus
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                DefaultAbeAIChannelRepository(
                    res,
                    configProvider,
                    sessionManager,
                    channelService,
                    channelSocket,
                    handler,
                    eventBus
                )
        }
    }
}
