/*
 * Provides a property delegate that builds a fragment's view binding from its root view on first
 * read. It drops the binding when that view is destroyed, so a recreated view never gets a stale
 * binding. While the fragment is created, the delegate follows viewLifecycleOwnerLiveData. For
 * each new view lifecycle it adds an observer that clears the cache on destroy, and the next read
 * rebuilds it.
 */
package com.lanlazo.misnap.workflow.util

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object ViewBindingUtil {

    /**
     * Used as a property delegate inside the fragment, with the factory turning the root view into
     * the binding.
     */
    fun <T : ViewBinding> viewBinding(fragment: Fragment, viewBindingFactory: (View) -> T): FragmentViewBindingDelegate<T> =
        FragmentViewBindingDelegate(fragment, viewBindingFactory)

    // Caches the binding and clears it once the fragment's view lifecycle is destroyed.
    class FragmentViewBindingDelegate<T : ViewBinding>(
        val fragment: Fragment,
        val viewBindingFactory: (View) -> T
    ) : ReadOnlyProperty<Fragment, T> {
        private var binding: T? = null

        init {
            fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
                // Kept in a field so the same instance that is registered in onCreate can be
                // removed in onDestroy.
                private val observer = Observer<LifecycleOwner?> { viewLifecycleOwner ->
                    observeViewLifecycle(viewLifecycleOwner)
                }

                override fun onCreate(owner: LifecycleOwner) {
                    // observeForever is tied to no view lifecycle, so it keeps seeing every new
                    // view owner. The matching removal in onDestroy stops it from outliving the
                    // fragment.
                    fragment.viewLifecycleOwnerLiveData.observeForever(observer)
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    fragment.viewLifecycleOwnerLiveData.removeObserver(observer)
                }
            })
        }

        private fun observeViewLifecycle(viewLifecycleOwner: LifecycleOwner?) {
            // The live data emits null when the fragment has no view, and then there is no
            // lifecycle to watch.
            if (viewLifecycleOwner == null) return

            viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    binding = null
                }
            })
        }

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
            binding ?: run {
                // viewLifecycleOwner itself throws when there is no view. A lifecycle below
                // INITIALIZED means DESTROYED.
                if (!fragment.viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
                    throw IllegalStateException("Should not attempt to get bindings when Fragment views are destroyed.")
                }
                // requireView throws if the view is missing. The new binding is cached until the
                // view lifecycle's onDestroy clears it.
                viewBindingFactory(thisRef.requireView()).also { binding = it }
            }
    }
}
