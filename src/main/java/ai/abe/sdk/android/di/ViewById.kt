/*
 * Builds Lazy delegates that find a View by id on the first read of their value and cache it for
 * later reads. The Activity and View extensions both pass a lookup lambda to the generic viewById
 * at the end. The ComponentActivity variant keeps its own cache and listens to application-wide
 * activity lifecycle callbacks, so that it drops the View when its Activity is destroyed.
 */
package ai.abe.sdk.android.di

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import java.io.Serializable

const val MISSING_VIEW_ERROR =
    "Could not find requested View. Please make sure your layout has been inflated."

/**
 * The lookup runs on first read, so a read before the layout holds this id throws
 * MISSING_VIEW_ERROR.
 */
inline fun <reified T : View> Activity.viewById(id: Int, lock: Any? = null): Lazy<T> {
    return viewById<T>(lock) { findViewById<T>(id) }
}

inline fun <reified T : View> View.viewById(id: Int, lock: Any? = null): Lazy<T> {
    return viewById<T>(lock) { findViewById<T>(id) }
}

/**
 * Like [viewById], but the cached View is released once the Activity is destroyed.
 */
inline fun <reified T : View> ComponentActivity.viewByIdScoped(id: Int, lock: Any? = null): Lazy<T> {
    return object : Lazy<T>, Serializable {
        @Volatile
        private var _value: T? = null
        /**
         * With no lock given, the delegate itself is the monitor, so each delegate serializes only
         * its own first read.
         */
        private val syncLock: Any = lock ?: this
        private val lifeCycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                // only react to the owning activity being destroyed
                if (activity !== this@viewByIdScoped) {
                    return
                }
                // Clearing both fields makes any later read fail the destroyed check instead of
                // returning a View from a dead Activity.
                _value = null
                isAtLeast = null
                // This pairs with the registration in value; without it the application-wide
                // callbacks would keep reaching this delegate.
                this@viewByIdScoped.application.unregisterActivityLifecycleCallbacks(this)
            }
        }
        private var isAtLeast: ((Lifecycle.State) -> Boolean)? = {
            this@viewByIdScoped.lifecycle.currentState.isAtLeast(it)
        }

        override val value: T
            get() = _value ?: synchronized(syncLock) {
                // avoid getting the view from a destroyed activity
                if (isAtLeast?.invoke(Lifecycle.State.INITIALIZED) != true) {
                    throw IllegalStateException(
                        "Should not attempt to get View when Activity has been destroyed. " +
                                "The Activity has already called onDestroy() at this point."
                    )
                }
                // Registration happens on each uncached read, just before the lookup, so callbacks
                // are in place whenever a View may be cached.
                this@viewByIdScoped.application.registerActivityLifecycleCallbacks(lifeCycleCallbacks)
                val view = this@viewByIdScoped.findViewById<T>(id)
                if (view != null) {
                    view.also { _value = it }
                } else {
                    throw RuntimeException(MISSING_VIEW_ERROR)
                }
            }

        override fun isInitialized(): Boolean = _value != null

        override fun toString(): String =
            if (isInitialized()) value.toString() else "Lazy value not initialized yet."
    }
}

inline fun <reified T : View> viewById(lock: Any?, crossinline findViewById: () -> T?): Lazy<T> {
    return object : Lazy<T>, Serializable {
        @Volatile
        private var _value: T? = null
        private val syncLock: Any = lock ?: this

        override val value: T
            get() = _value ?: synchronized(syncLock) {
                val view = findViewById()
                if (view != null) {
                    view.also { _value = it }
                } else {
                    // A null lookup is not cached, so the next read tries the lookup again.
                    throw RuntimeException(MISSING_VIEW_ERROR)
                }
            }

        override fun isInitialized(): Boolean = _value != null

        override fun toString(): String =
            if (isInitialized()) value.toString() else "Lazy value not initialized yet."
    }
}
