package ai.abe.sdk.android.service

import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.model.AbeAiIntent
import ai.abe.sdk.android.model.response.AbeAIHumanHandoffEventType
import ai.abe.sdk.android.model.response.AbeAIHumanHandoffType
import ai.abe.sdk.android.model.response.AbeAIResponseEventType
import ai.abe.sdk.android.model.response.AbeAIResponseIntent
import ai.abe.sdk.android.model.response.AbeAIResponseSourceType
import ai.abe.sdk.android.registerEnumTypeAdapter
import ai.abe.sdk.android.socket.AbeAIChannelSocket
import ai.abe.sdk.android.socket.AbeAISocketFactory
import ai.abe.sdk.android.socket.model.AbeAISocketEventType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Registers the service layer's lazy providers; ServiceModule rebuilds the same layer eagerly when
 * the environment changes.
 */
internal open class MainServiceModule {
    init {
        // Enum adapters only change how response enums are read; outbound bodies serialize as a
        // plain Gson() does, so HmacBuilder signs the bytes that are sent.
        singletonProviders[Gson::class] = {
            GsonBuilder()
                .registerEnumTypeAdapter(AbeAiIntent::class.java)
                .registerEnumTypeAdapter(AbeAIResponseEventType::class.java)
                .registerEnumTypeAdapter(AbeAIResponseIntent::class.java)
                .registerEnumTypeAdapter(AbeAIResponseSourceType::class.java)
                .registerEnumTypeAdapter(AbeAIHumanHandoffType::class.java)
                .registerEnumTypeAdapter(AbeAIHumanHandoffEventType::class.java)
                .registerEnumTypeAdapter(AbeAISocketEventType::class.java)
                .create()
        }
        // The default client. Since providers are lazy, overwriting this entry before first use
        // replaces it everywhere.
        singletonProviders[OkHttpClient::class] = { OkHttpClient() }
        // The order of registration does not matter, because each entry is resolved on its first
        // get.
        singletonProviders[AbeAISocketFactory::class] = { AbeAISocketFactory(get(), get()) }
        singletonProviders[AbeAIChannelSocket::class] = { AbeAIChannelSocket(get(), get()) }
        // Uses the registered client and Gson, so overriding either one reaches the API as well.
        singletonProviders[AbeAIChannelAPI::class] = {
            Retrofit.Builder()
                .client(get())
                // The config strips trailing slashes; Retrofit needs one when the base URL has a path.
                .baseUrl(get<AbeAIConfigProvider>().channelConnectorBaseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create(get()))
                .build()
                .create(AbeAIChannelAPI::class.java)
        }
        // The verify token keys the HMAC and is read from the config when the provider is first
        // resolved.
        singletonProviders[HmacBuilder::class] = { HmacBuilder(get<AbeAIConfigProvider>().channelConnectorVerifyToken) }
        // The channel id comes first, then seven dependencies resolved by type in constructor
        // order. Every one of them needs a registered provider.
        singletonProviders[AbeAIChannelService::class] = {
            DefaultAbeAIChannelService(
                get<AbeAIConfigProvider>().channelConnectorChannelId,
                get(), get(), get(), get(), get(), get(), get()
            )
        }
    }
}
