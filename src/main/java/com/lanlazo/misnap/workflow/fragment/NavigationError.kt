/*
 * Pairs a failed navigation action with optional details; the secondary constructor builds those
 * details from an exception, a fragment class and a hash code.
 */
package com.lanlazo.misnap.workflow.fragment

import androidx.fragment.app.Fragment

data class NavigationError(
    val action: NavigationAction,
    val navigationErrorInfo: NavigationErrorInfo? = null
) {
    constructor(
        exception: Exception,
        fragmentClass: Class<Fragment>,
        hashCode: Int,
        action: NavigationAction
    ) : this(
        action,
        NavigationErrorInfo(
            exception, fragmentClass, hashCode
        )
    )
}
