/*
 * Registers the SessionManager provider when this object is first accessed.
 */
package ai.abe.sdk.android.session

import ai.abe.sdk.android.di.singletonProviders

internal object SessionModule {
    init {
        singletonProviders[SessionManager::class] = SessionManagerProvider
    }
}
