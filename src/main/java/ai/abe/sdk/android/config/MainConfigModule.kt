/*
 * Registers singleton factories for the default config provider, the AbeAIConfigProvider interface
 * and EmojiUtil when a module is constructed; each factory resolves its dependencies through get()
 * only when invoked.
 */
package ai.abe.sdk.android.config

import ai.abe.sdk.android.view.emojis.EmojiUtil
import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.di.singletonProviders

open class MainConfigModule {
    init {
        singletonProviders[DefaultAbeAIConfigProvider::class] = {
            DefaultAbeAIConfigProvider(
                context = get(),
                assets = get()
            )
        }

        singletonProviders[AbeAIConfigProvider::class] = {
            // The config provider is served by the registered default provider
            get<DefaultAbeAIConfigProvider>()
        }

        singletonProviders[EmojiUtil::class] = {
            EmojiUtil(assets = get(), gson = get())
        }
    }
}
