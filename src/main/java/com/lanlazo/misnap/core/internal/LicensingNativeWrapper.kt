/*
 * Routes license checks to a native library, which isLibraryLoaded must load before isExpired or
 * isFeatureLicensed forward to their JNI functions.
 */
package com.lanlazo.misnap.core.internal

import android.util.Log

class LicensingNativeWrapper {

    // Loads the native licensing library; returns false if it cannot be loaded
    fun isLibraryLoaded(): Boolean {
        return try {
            System.loadLibrary("LicenseVerifier")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.e("LicensingInternal", "Unable to load licensing library", e)
            false
        }
    }

    fun isExpired(license: String): Boolean {
        return checkIsExpired(license)
    }

    fun isFeatureLicensed(license: String, featureName: String): Boolean {
        return checkLicense(license, featureName)
    }

    /**
     * Both external functions resolve at call time, so calling them before a successful load
     * throws UnsatisfiedLinkError.
     */
    private external fun checkIsExpired(license: String): Boolean

    private external fun checkLicense(license: String, featureName: String): Boolean
}
