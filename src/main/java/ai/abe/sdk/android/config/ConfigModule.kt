/*
 * Dependency module that rebuilds the registered AbeAIConfigProvider, wrapping the default
 * provider when a DynamicConfig is given.
 */
package ai.abe.sdk.android.config

import ai.abe.sdk.android.DynamicConfig
import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.di.replaceSingle

object ConfigModule : MainConfigModule() {

    fun rebuildConfigLayer(config: DynamicConfig?) {
        // The lambda defers get<DefaultAbeAIConfigProvider>() until the factory passed to
        // replaceSingle runs; a null config yields the default provider itself.
        val provider: () -> AbeAIConfigProvider = {
            val defaultConfig = get<DefaultAbeAIConfigProvider>()
            if (config != null) DynamicAbeAIConfigProvider(config, defaultConfig) else defaultConfig
        }
        replaceSingle<AbeAIConfigProvider> { provider() }
    }
}
