/*
 * Rebuilds the SDK's service layer by replacing five cached singletons in a shared registry, in
 * this order: socket factory, channel socket, Retrofit channel API, HMAC builder and channel
 * service. Every dependency is resolved through the same three-step chain. First a factory
 * provider in factoryProviders is tried, then a cached instance in singletons, then a provider in
 * singletonProviders whose result is cached, and failing all three a RuntimeException carrying
 * DI_ERROR_MESSAGE is thrown. The blocks run in dependency order, so later providers find the
 * fresh instances stored by earlier ones. The old channel socket and channel service are shut down
 * before their replacements are built.
 */
package ai.abe.sdk.android.service

import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import ai.abe.sdk.android.session.SessionManager
import ai.abe.sdk.android.socket.AbeAIChannelSocket
import ai.abe.sdk.android.socket.AbeAISocketFactory
import ai.abe.sdk.android.view.emojis.EmojiUtil
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A Kotlin object, so there is a single instance; it keeps no state of its own and writes only
 * into the registry maps imported from the di package.
 */
internal object ServiceModule : MainServiceModule() {

    // Each singleton is replaced in turn: the previous instance (if any) is released first,
    // then the new provider is registered and its instance stored.
    fun rebuildServiceLayer() {

        // The KClass serves as the key in both singletonProviders and singletons, matching the
        // keys the lookup chains use when they resolve this type.
        val socketFactoryKey = AbeAISocketFactory::class
        // OkHttpClient and AbeAIConfigProvider are resolved only when this lambda runs, so the
        // factory is built from whatever is registered at that moment.
        val socketFactoryProvider: () -> AbeAISocketFactory = {

            val okHttpClient: OkHttpClient = (factoryProviders.get(OkHttpClient::class)?.invoke() as? OkHttpClient)
                ?: (singletons.get(OkHttpClient::class) as? OkHttpClient)
                ?: singletonProviders.get(OkHttpClient::class)?.invoke()?.let {
                    // A lazily created dependency is cached here, so later lookups in this or any
                    // other provider hit singletons and reuse it instead of invoking its provider
                    // again.
                    singletons.put(OkHttpClient::class, it)
                    it as OkHttpClient
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val abeAIConfigProvider: AbeAIConfigProvider = (factoryProviders.get(AbeAIConfigProvider::class)?.invoke() as? AbeAIConfigProvider)
                ?: (singletons.get(AbeAIConfigProvider::class) as? AbeAIConfigProvider)
                ?: singletonProviders.get(AbeAIConfigProvider::class)?.invoke()?.let {
                    singletons.put(AbeAIConfigProvider::class, it)
                    it as AbeAIConfigProvider
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            AbeAISocketFactory(okHttpClient, abeAIConfigProvider)
        }
        // The socket factory needs no teardown, so the previous instance is handed to an empty
        // lambda.
        val socketFactoryCleanup: (AbeAISocketFactory) -> Unit = {}
        (singletons.get(socketFactoryKey) as? AbeAISocketFactory)?.let(socketFactoryCleanup)
        // Registering the provider lets any later lookup that misses the instance cache create a
        // socket factory with the same recipe.
        singletonProviders.put(socketFactoryKey, socketFactoryProvider)
        // Creation is eager, so a missing dependency throws here. If any block throws, the rebuild
        // stops partway: blocks above keep their new instances and blocks below are left
        // untouched.
        singletons.put(socketFactoryKey, socketFactoryProvider.invoke())

        val channelSocketKey = AbeAIChannelSocket::class
        // AbeAISocketFactory resolves to the instance just stored above, unless a factory provider
        // for that type is registered, because factory providers take precedence.
        val channelSocketProvider: () -> AbeAIChannelSocket = {

            val gson: Gson = (factoryProviders.get(Gson::class)?.invoke() as? Gson)
                ?: (singletons.get(Gson::class) as? Gson)
                ?: singletonProviders.get(Gson::class)?.invoke()?.let {
                    singletons.put(Gson::class, it)
                    it as Gson
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val abeAISocketFactory: AbeAISocketFactory = (factoryProviders.get(AbeAISocketFactory::class)?.invoke() as? AbeAISocketFactory)
                ?: (singletons.get(AbeAISocketFactory::class) as? AbeAISocketFactory)
                ?: singletonProviders.get(AbeAISocketFactory::class)?.invoke()?.let {
                    singletons.put(AbeAISocketFactory::class, it)
                    it as AbeAISocketFactory
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            AbeAIChannelSocket(gson, abeAISocketFactory)
        }
        // The previous channel socket gets closeSocket called on it before the new socket is
        // created, so the replaced socket is not left open.
        val channelSocketCleanup: (AbeAIChannelSocket) -> Unit = AbeAIChannelSocket::closeSocket
        (singletons.get(channelSocketKey) as? AbeAIChannelSocket)?.let(channelSocketCleanup)
        singletonProviders.put(channelSocketKey, channelSocketProvider)
        // The new socket is created and cached right away, which makes it available to any later
        // lookup of AbeAIChannelSocket.
        singletons.put(channelSocketKey, channelSocketProvider.invoke())

        val channelAPIKey = AbeAIChannelAPI::class
        // The Retrofit proxy is built through a chain of run blocks. Each block's last expression
        // becomes the receiver of the next: the Builder passes through client, baseUrl and
        // addConverterFactory, then comes the built Retrofit, then the created interface.
        val channelAPIProvider: () -> AbeAIChannelAPI = {

            Retrofit.Builder().run {

                // The OkHttpClient is resolved inside the block because client must be called on
                // the Builder receiver.
                val okHttpClient: OkHttpClient = (factoryProviders.get(OkHttpClient::class)?.invoke() as? OkHttpClient)
                    ?: (singletons.get(OkHttpClient::class) as? OkHttpClient)
                    ?: singletonProviders.get(OkHttpClient::class)?.invoke()?.let {
                        singletons.put(OkHttpClient::class, it)
                        it as OkHttpClient
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                // client returns the same Builder, which becomes the receiver of the next run.
                client(okHttpClient)
            }.run {

                // The base URL is taken from the config at the moment the provider runs, so a
                // config change takes effect in the API only after a rebuild.
                val abeAIConfigProvider: AbeAIConfigProvider = (factoryProviders.get(AbeAIConfigProvider::class)?.invoke() as? AbeAIConfigProvider)
                    ?: (singletons.get(AbeAIConfigProvider::class) as? AbeAIConfigProvider)
                    ?: singletonProviders.get(AbeAIConfigProvider::class)?.invoke()?.let {
                        singletons.put(AbeAIConfigProvider::class, it)
                        it as AbeAIConfigProvider
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                // Retrofit rejects a base URL whose path does not end in '/', and the config strips
                // trailing slashes, so one is added back here.
                baseUrl(abeAIConfigProvider.channelConnectorBaseUrl + "/")
            }.run {

                // Gson goes through the same chain as in the socket and service providers, so it
                // is shared whenever Gson is cached as a singleton.
                val gson: Gson = (factoryProviders.get(Gson::class)?.invoke() as? Gson)
                    ?: (singletons.get(Gson::class) as? Gson)
                    ?: singletonProviders.get(Gson::class)?.invoke()?.let {
                        singletons.put(Gson::class, it)
                        it as Gson
                    }
                    ?: throw RuntimeException(DI_ERROR_MESSAGE)

                addConverterFactory(GsonConverterFactory.create(gson))
            }.run {

                // From here on, the receiver is a Retrofit instance rather than the Builder.
                build()
            }.run {

                // Returns the Retrofit-generated implementation of AbeAIChannelAPI; this is what
                // the provider returns and what gets cached.
                create(AbeAIChannelAPI::class.java)
            }
        }
        // The API proxy has nothing to release, so its cleanup is a no-op.
        val channelAPICleanup: (AbeAIChannelAPI) -> Unit = {}
        (singletons.get(channelAPIKey) as? AbeAIChannelAPI)?.let(channelAPICleanup)
        singletonProviders.put(channelAPIKey, channelAPIProvider)
        singletons.put(channelAPIKey, channelAPIProvider.invoke())

        val hmacBuilderKey = HmacBuilder::class
        // The verify token is read when this provider runs and is passed to the HmacBuilder
        // constructor.
        val hmacBuilderProvider: () -> HmacBuilder = {

            val abeAIConfigProvider: AbeAIConfigProvider = (factoryProviders.get(AbeAIConfigProvider::class)?.invoke() as? AbeAIConfigProvider)
                ?: (singletons.get(AbeAIConfigProvider::class) as? AbeAIConfigProvider)
                ?: singletonProviders.get(AbeAIConfigProvider::class)?.invoke()?.let {
                    singletons.put(AbeAIConfigProvider::class, it)
                    it as AbeAIConfigProvider
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            HmacBuilder(abeAIConfigProvider.channelConnectorVerifyToken)
        }
        // The HMAC builder needs no teardown.
        val hmacBuilderCleanup: (HmacBuilder) -> Unit = {}
        (singletons.get(hmacBuilderKey) as? HmacBuilder)?.let(hmacBuilderCleanup)
        singletonProviders.put(hmacBuilderKey, hmacBuilderProvider)
        singletons.put(hmacBuilderKey, hmacBuilderProvider.invoke())

        val channelServiceKey = AbeAIChannelService::class
        // This block runs last, so AbeAIChannelAPI and HmacBuilder resolve to the instances just
        // created, unless factory providers override them. The config is resolved twice, once for
        // channelId and once as a constructor argument, and each lookup goes through the chain
        // separately.
        val channelServiceProvider: () -> AbeAIChannelService = {

            val channelId = ((factoryProviders.get(AbeAIConfigProvider::class)?.invoke() as? AbeAIConfigProvider)
                ?: (singletons.get(AbeAIConfigProvider::class) as? AbeAIConfigProvider)
                ?: singletonProviders.get(AbeAIConfigProvider::class)?.invoke()?.let {
                    singletons.put(AbeAIConfigProvider::class, it)
                    it as AbeAIConfigProvider
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)).channelConnectorChannelId

            val okHttpClient: OkHttpClient = (factoryProviders.get(OkHttpClient::class)?.invoke() as? OkHttpClient)
                ?: (singletons.get(OkHttpClient::class) as? OkHttpClient)
                ?: singletonProviders.get(OkHttpClient::class)?.invoke()?.let {
                    singletons.put(OkHttpClient::class, it)
                    it as OkHttpClient
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val service: AbeAIChannelAPI = (factoryProviders.get(AbeAIChannelAPI::class)?.invoke() as? AbeAIChannelAPI)
                ?: (singletons.get(AbeAIChannelAPI::class) as? AbeAIChannelAPI)
                ?: singletonProviders.get(AbeAIChannelAPI::class)?.invoke()?.let {
                    singletons.put(AbeAIChannelAPI::class, it)
                    it as AbeAIChannelAPI
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val hmacBuilder: HmacBuilder = (factoryProviders.get(HmacBuilder::class)?.invoke() as? HmacBuilder)
                ?: (singletons.get(HmacBuilder::class) as? HmacBuilder)
                ?: singletonProviders.get(HmacBuilder::class)?.invoke()?.let {
                    singletons.put(HmacBuilder::class, it)
                    it as HmacBuilder
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val gson: Gson = (factoryProviders.get(Gson::class)?.invoke() as? Gson)
                ?: (singletons.get(Gson::class) as? Gson)
                ?: singletonProviders.get(Gson::class)?.invoke()?.let {
                    singletons.put(Gson::class, it)
                    it as Gson
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val abeAIConfigProvider: AbeAIConfigProvider = (factoryProviders.get(AbeAIConfigProvider::class)?.invoke() as? AbeAIConfigProvider)
                ?: (singletons.get(AbeAIConfigProvider::class) as? AbeAIConfigProvider)
                ?: singletonProviders.get(AbeAIConfigProvider::class)?.invoke()?.let {
                    singletons.put(AbeAIConfigProvider::class, it)
                    it as AbeAIConfigProvider
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val sessionManager: SessionManager = (factoryProviders.get(SessionManager::class)?.invoke() as? SessionManager)
                ?: (singletons.get(SessionManager::class) as? SessionManager)
                ?: singletonProviders.get(SessionManager::class)?.invoke()?.let {
                    singletons.put(SessionManager::class, it)
                    it as SessionManager
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            val emojiUtil: EmojiUtil = (factoryProviders.get(EmojiUtil::class)?.invoke() as? EmojiUtil)
                ?: (singletons.get(EmojiUtil::class) as? EmojiUtil)
                ?: singletonProviders.get(EmojiUtil::class)?.invoke()?.let {
                    singletons.put(EmojiUtil::class, it)
                    it as EmojiUtil
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

            DefaultAbeAIChannelService(
                channelId,
                okHttpClient,
                service,
                hmacBuilder,
                gson,
                abeAIConfigProvider,
                sessionManager,
                emojiUtil
            )
        }
        // The previous service's cancelAllCalls runs before the replacement is created, so calls
        // started by the discarded instance are cancelled.
        val channelServiceCleanup: (AbeAIChannelService) -> Unit = AbeAIChannelService::cancelAllCalls
        (singletons.get(channelServiceKey) as? AbeAIChannelService)?.let(channelServiceCleanup)
        singletonProviders.put(channelServiceKey, channelServiceProvider)
        // Once this returns, all five cached singletons are the newly built instances, and their
        // providers remain registered for later recreation.
        singletons.put(channelServiceKey, channelServiceProvider.invoke())
    }
}
