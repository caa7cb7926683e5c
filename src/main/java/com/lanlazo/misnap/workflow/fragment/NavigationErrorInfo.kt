package com.lanlazo.misnap.workflow.fragment

import androidx.fragment.app.Fragment

/**
 * Why a navigation failed: the exception, and the class and hash code of the fragment it failed
 * from.
 */
data class NavigationErrorInfo(
    val exception: Exception,
    val fragmentClass: Class<Fragment>,
    val hashCode: Int
)
