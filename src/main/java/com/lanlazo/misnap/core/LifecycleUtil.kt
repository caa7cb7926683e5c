package com.lanlazo.misnap.core

import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner

object LifecycleUtil {
    /**
     * Iteratively unwraps Context objects until it is no longer a [ContextWrapper] and then tries to get a [LifecycleOwner]
     * from that if available
     */
    fun getLifecycleOwner(context: Context): LifecycleOwner? {
        // Unwrap Context object until it is no longer a ContextWrapper
        @Suppress("NAME_SHADOWING")
        var context: Context? = context
        // Stops at the first LifecycleOwner in the wrapper chain, which may be the starting
        // context itself.
        while (context != null && context !is LifecycleOwner) {
            // Guards against a wrapper whose base context is itself
            val previousContext: Context? = context
            // Context is set to null when it cannot be unwrapped anymore
            context = if (context is ContextWrapper) context.baseContext else null

            // Without this check a wrapper returning itself as its base context would loop
            // forever.
            if (context == previousContext) {
                context = null
            }
        }
        // Null when the chain ends at a context that is not a LifecycleOwner.
        return context as? LifecycleOwner
    }
}
