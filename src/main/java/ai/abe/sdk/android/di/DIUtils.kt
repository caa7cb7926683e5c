/*
 * Keeps a process-wide registry of providers keyed by Kotlin class, filled by the registration
 * functions and read by the resolvers. A singleton provider's result is cached in singletons after
 * its first use. Factory providers run on every lookup and take precedence over both singleton
 * maps. ViewModel providers are wrapped in a ViewModelProvider.Factory and resolved through a
 * ViewModelStoreOwner. Registration must come before resolution, or the lookup throws
 * RuntimeException with DI_ERROR_MESSAGE.
 */
package ai.abe.sdk.android.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

/**
 * Used for every failed lookup, and as the message when a ViewModel provider throws.
 */
const val DI_ERROR_MESSAGE = "ABEAI : Must initialize Abe AI sdk by calling \"AbeAI.initialize(ApplicationContext)\""

@PublishedApi
internal val singletonProviders = mutableMapOf<KClass<*>, () -> Any>()
/**
 * Filled lazily by the resolvers or eagerly by replaceSingle.
 */
@PublishedApi
internal val singletons = mutableMapOf<KClass<*>, Any>()
@PublishedApi
internal val factoryProviders = mutableMapOf<KClass<*>, () -> Any>()
@PublishedApi
internal val viewModelFactories = mutableMapOf<KClass<out ViewModel>, ViewModelProvider.Factory>()

/**
 * Registering the same type again overwrites the provider, but an instance already cached in
 * singletons is still returned.
 */
inline fun <reified T : Any> single(noinline provider: () -> T) {
    singletonProviders[T::class] = provider
}

/**
 * The cached instance goes to cleanup before the new provider is registered and built at once, so
 * later lookups get the replacement.
 */
inline fun <reified T : Any> replaceSingle(noinline cleanup: (T) -> Unit = {}, noinline provider: () -> T) {
    (singletons[T::class] as? T)?.let {
        cleanup(it)
    }
    singletonProviders[T::class] = provider
    singletons[T::class] = provider()
}

inline fun <reified T : Any> factory(noinline provider: () -> T) {
    factoryProviders[T::class] = provider
}

inline fun <reified T : ViewModel> viewModel(noinline provider: () -> T) {
    viewModelFactories[T::class] = object : ViewModelProvider.Factory {
        override fun <M : ViewModel> create(modelClass: Class<M>): M {
            return try {
                @Suppress("UNCHECKED_CAST")
                provider() as M
            } catch (e: Exception) {
                // Any exception from the provider is reported with the initialization message and
                // kept as its cause.
                throw RuntimeException(DI_ERROR_MESSAGE, e)
            }
        }
    }
}

inline fun <reified T : Any> inject(): Lazy<T> {
    // Resolution runs once, on the first read of value under the lazy's lock, and this Lazy keeps
    // the result.
    return lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        factoryProviders[T::class]?.invoke() as? T
            ?: singletons[T::class] as? T
            ?: singletonProviders[T::class]?.invoke()?.also {
                singletons[T::class] = it
            } as T?
            ?: throw RuntimeException(DI_ERROR_MESSAGE)
    }
}

// Resolves on every access and never caches, so factory providers yield a fresh instance each time.
inline fun <reified T : Any> factory(): Lazy<T> {
    return object : Lazy<T> {
        override val value: T
            get() = factoryProviders[T::class]?.invoke() as? T
                ?: singletons[T::class] as? T
                ?: singletonProviders[T::class]?.invoke()?.also {
                    singletons[T::class] = it
                } as T?
                ?: throw RuntimeException(DI_ERROR_MESSAGE)

        /**
         * Always false, since value is recomputed on each read.
         */
        override fun isInitialized(): Boolean = false
    }
}

// Lookup order: factory provider, then cached singleton, then singleton provider (whose result is cached).
inline fun <reified T : Any> get(): T {
    return factoryProviders[T::class]?.invoke() as? T
        ?: singletons[T::class] as? T
        ?: singletonProviders[T::class]?.invoke()?.also {
            singletons[T::class] = it
        } as T?
        ?: throw RuntimeException(DI_ERROR_MESSAGE)
}

inline fun <reified T : ViewModel> ViewModelStoreOwner.viewModel(): Lazy<T> {
    return lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Throws on first access if no viewModel provider was registered for T; the owner's store
        // returns its existing T when it holds one.
        val factory = ViewModelProvider(this, viewModelFactories[T::class] ?: throw RuntimeException(DI_ERROR_MESSAGE))
        factory[T::class.java]
    }
}

inline fun <reified T : ViewModel> viewModel(viewModelStoreOwner: ViewModelStoreOwner): T {
    // Unlike the extension, this resolves immediately.
    return ViewModelProvider(viewModelStoreOwner, viewModelFactories[T::class] ?: throw RuntimeException(DI_ERROR_MESSAGE))[T::class.java]
}
