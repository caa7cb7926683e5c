/*
 * On first initialization, registers a singleton provider that builds the event bus around a
 * Handler resolved from the shared provider maps. If no map yields a Handler, it throws.
 */
package ai.abe.sdk.android.events

import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import android.os.Handler

internal object EventsModule {
    init {
        singletonProviders[AbeAIEventBus::class] = {
            val handler = factoryProviders[Handler::class]?.invoke() as? Handler
                ?: singletons[Handler::class] as? Handler
                ?: singletonProviders[Handler::class]?.invoke()?.let {
                    singletons[Handler::class] = it
                    it as Handler
                }
                ?: throw RuntimeException(DI_ERROR_MESSAGE)
            AbeAIEventBus(handler)
        }
    }
}
