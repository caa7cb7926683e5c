/*
 * Delivers one LiveData value to a caller's observer and then unregisters. Each overload wraps the
 * observer in a class whose onChanged forwards the value and then removes the wrapper, either
 * under a lifecycle owner or forever.
 */
package com.lanlazo.misnap.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

object LiveDataUtil {

    /*
     * Observes the LiveData only once
     */
    fun <T> observeOnce(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
        liveData.observe(lifecycleOwner, LifecycleOnceObserver(observer, liveData))
    }

    /*
     * Observes the LiveData only once
     */
    fun <T> observeOnce(liveData: LiveData<T>, observer: Observer<T>) {
        // With no lifecycle owner, the wrapper stays registered until the first value is
        // delivered.
        liveData.observeForever(ForeverOnceObserver(observer, liveData))
    }

    /**
     * Observer that removes itself after the first value.
     */
    class LifecycleOnceObserver<T>(private val observer: Observer<T>,
                                   private val liveData: LiveData<T>) : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            liveData.removeObserver(this)
        }
    }

    class ForeverOnceObserver<T>(private val observer: Observer<T>,
                                 private val liveData: LiveData<T>) : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            // Removal comes after forwarding, so an exception from the observer leaves this
            // wrapper registered.
            liveData.removeObserver(this)
        }
    }
}
