package ai.abe.sdk.android.config

import ai.abe.sdk.android.view.emojis.EmojiUtil
import ai.abe.sdk.android.di.inject
import ai.abe.sdk.android.di.singletonProviders

internal open class MainConfigModule {
    init {
        // Registered by class so the interface entry below can resolve the same singleton.
        singletonProviders[DefaultAbeAIConfigProvider::class] = {
            DefaultAbeAIConfigProvider(
                context = inject(),
                assetManager = inject()
            )
        }

        // Resolving through the concrete class keeps one shared instance behind both keys.
        singletonProviders[AbeAIConfigProvider::class] = {
            // The config provider is served by the registered default provider
            inject<DefaultAbeAIConfigProvider>()
        }

        // Built lazily, only when first injected.
        singletonProviders[EmojiUtil::class] = {
            EmojiUtil(assetManager = inject(), gson = inject())
        }
    }
}
