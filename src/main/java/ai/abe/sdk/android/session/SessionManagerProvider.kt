/*
 * Builds a SessionManager by finding Resources in the DI registries. It tries factories first,
 * then cached singletons, then singleton providers, and throws with the DI error message when none
 * yields an instance. Entries of another type are skipped by the safe casts in the first two
 * lookups.
 */
package ai.abe.sdk.android.session

import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import android.content.res.Resources
import kotlin.reflect.KClass

internal object SessionManagerProvider: () -> SessionManager {
    override fun invoke(): SessionManager {
        val resourceClass = Resources::class

        val resources = findInFactories(resourceClass)
            ?: findInSingletons(resourceClass)
            ?: findInSingletonProviders(resourceClass)
            ?: throw RuntimeException(DI_ERROR_MESSAGE)

        return SessionManager(resources)
    }

    private fun findInFactories(kClass: KClass<*>): Resources? =
        factoryProviders[kClass]?.invoke() as? Resources

    private fun findInSingletons(kClass: KClass<*>): Resources? =
        singletons[kClass] as? Resources

    /** Creates the singleton from its provider and caches it. */
    private fun findInSingletonProviders(kClass: KClass<*>): Resources? {
        val created = singletonProviders[kClass]?.invoke() ?: return null
        // Caching the created instance means later lookups find it in singletons instead of
        // invoking the provider again.
        singletons[kClass] = created
        return created as Resources
    }
}
