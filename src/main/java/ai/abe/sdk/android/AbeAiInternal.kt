/*
 * Switches the SDK to a new backend configuration at runtime.
 */
package ai.abe.sdk.android

import ai.abe.sdk.android.config.ConfigModule
import ai.abe.sdk.android.repository.RepositoryModule
import ai.abe.sdk.android.service.ServiceModule

object AbeAiInternal: MainAbeAiInternal() {

    fun switchEnvironment(config: DynamicConfig){
        ConfigModule.rebuildConfigLayer(config)
        ServiceModule.rebuildServiceLayer()
        RepositoryModule.rebuildRepositoryLayer()
        // Restarting clears the session, so no state from the previous environment carries over.
        startNewConversation()
    }
}
