/*
 * Registers SDK dependencies in shared provider maps when this object is first accessed. Touching
 * each module object runs its own registrations, then lambdas for core Android services are added
 * that resolve each other through get. The Context lambda reads the stored application context, so
 * any lookup that reaches it before initializeDI throws.
 */
package ai.abe.sdk.android.di

import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.config.ConfigModule
import ai.abe.sdk.android.events.EventsModule
import ai.abe.sdk.android.repository.AbeAIChannelRepository
import ai.abe.sdk.android.repository.RepositoryModule
import ai.abe.sdk.android.service.ServiceModule
import ai.abe.sdk.android.session.SessionModule
import ai.abe.sdk.android.view.AbeAIViewModel

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Handler
import android.os.Looper

/**
 * Registers the SDK's core Android dependencies and the [AbeAIViewModel] with the Service Locator
 * and holds the application context handed over on initialization.
 */
object LibraryModule {
    @Volatile
    private var applicationContext: Context? = null

    // Initialize modules
    init {
        // Referencing each module object forces its initializer to run, so its registrations
        // happen before the ones below.
        ConfigModule
        EventsModule
        ServiceModule
        SessionModule
        RepositoryModule

        // Throws until initializeDI has stored a context; the AssetManager and Resources lambdas
        // depend on it.
        singletonProviders[Context::class] = {
            applicationContext ?: throw RuntimeException(DI_ERROR_MESSAGE)
        }
        singletonProviders[AssetManager::class] = {
            get<Context>().assets
        }
        singletonProviders[Resources::class] = {
            get<Context>().resources
        }
        singletonProviders[Looper::class] = {
            Looper.getMainLooper()
        }
        // Each Handler is built on the Looper from the provider above, which is the main looper.
        factoryProviders[Handler::class] = {
            Handler(get<Looper>())
        }
        viewModel<AbeAIViewModel> {
            AbeAIViewModel(
                get<AbeAIConfigProvider>(),
                get<AbeAIChannelRepository>()
            )
        }
    }

    fun initializeDI(applicationContext: Context){
        // Once a context is stored, later calls leave it unchanged.
        if(this.applicationContext == null){
            synchronized(this) {
                this.applicationContext = applicationContext
            }
        }
    }

}
