package com.lanlazo.misnap.core

import com.lanlazo.misnap.core.internal.LicensingNativeWrapper

/**
 * Licence checks over the native licence verifier.
 */
object LicenseUtil {
    private val wrapper = LicensingNativeWrapper()
    /**
     * Evaluated once. A failed load stays cached as false, so every later call throws as well.
     */
    private val libraryLoaded by lazy { wrapper.isLibraryLoaded() }

    /**
     * @throws LicenseException when the verifier cannot be loaded or the licence does not cover
     * [feature]
     */
    @JvmStatic
    fun featureEnabled(license: String, feature: String) {
        requireLibrary()
        // feature is a MiSnapFeature value such as "Face".
        if (!wrapper.isFeatureLicensed(license, feature)) {
            throw LicenseException("License does not include feature $feature")
        }
    }

    /**
     * @throws LicenseException when the verifier cannot be loaded
     */
    @JvmStatic
    fun isExpired(license: String): Boolean {
        // Throws rather than returning a value when the verifier is missing, so callers must catch
        // LicenseException.
        requireLibrary()
        return wrapper.isExpired(license)
    }

    private fun requireLibrary() {
        if (!libraryLoaded) {
            throw LicenseException("Unable to load licensing library")
        }
    }
}
