/*
 * Wraps a native Haar cascade detector whose handle is kept in nativePtr. Construction decodes a
 * Base64 license and creates the native cascade. detectFrame collects the handles of several
 * wrappers and runs them all over one frame in a single native call. The native object is deleted
 * at most once, by release, which finalize triggers. The library is loaded in the companion init,
 * so it is in place before any constructor makes a native call.
 */
package com.lanlazo.misnap.detector.internal

import android.util.Base64
import com.lanlazo.misnap.core.ColorSpace

internal class HaarCascadeNativeWrapper constructor(license: String, cascade: String, scaleFactor: Double, minNeighbors: Int, minPercentage: FloatArray?, maxPercentage: FloatArray?) {
    @Transient
    private var nativePtr: Long = 0

    // True while this instance is responsible for deleting the native cascade
    @Transient
    private var owned: Boolean = false

    init {
        // An empty cascade is rejected here, before the license is decoded or any native memory is
        // allocated.
        if (cascade.isEmpty()) {
            throw IllegalArgumentException("Cascade cannot be empty")
        }
        // Base64.decode throws IllegalArgumentException on malformed input, so a bad license fails
        // construction.
        val rawLicense = Base64.decode(license, Base64.DEFAULT)
        val licenseStr = String(rawLicense)
        nativePtr = newHaarCascade(licenseStr, cascade, scaleFactor, minNeighbors, minPercentage, maxPercentage)
        // owned is set only after newHaarCascade returns, so a constructor that throws leaves
        // nothing to delete.
        owned = true
    }

    @Synchronized
    private fun release() {
        if (nativePtr != 0L) {
            if (owned) {
                // Clearing owned before deleting means a repeated call cannot free the same native
                // cascade twice. The @Synchronized lock guards against concurrent calls.
                owned = false
                deleteHaarCascade(nativePtr)
            }

            // The handle is zeroed even when not owned, so later calls do nothing.
            nativePtr = 0
        }
    }

    private external fun newHaarCascade(license: String, cascade: String, scaleFactor: Double, minNeighbors: Int, minPercentage: FloatArray?, maxPercentage: FloatArray?): Long

    private external fun deleteHaarCascade(cPtr: Long)

    protected fun finalize() {
        release()
    }

    companion object {
        private var loaded = false

        init {
            try {
                System.loadLibrary("haarCascade")
                loaded = true
            } catch (x: UnsatisfiedLinkError) {
                loaded = false
            }

        }

        fun isLoaded(): Boolean {
            return loaded
        }

        @JvmStatic
        private external fun detectHaarCascade(cascades: Array<Long>, cascadesCount: Int, frame: ByteArray, imageWidth: Int, imageHeight: Int, colorSpace: Int, cornerLocations: IntArray?, imageOrientation: Int): Array<Array<IntArray>>

        @JvmStatic
        fun detectFrame(cascades: ArrayList<HaarCascadeNativeWrapper>, frame: ByteArray, imageWidth: Int, imageHeight: Int, colorSpace: ColorSpace, corners: IntArray?, imageOrientation: Int): Array<Array<IntArray>> {
            val cascadesCount = cascades.size
            // Two wrappers give a two-element array of their handles in list order, with
            // cascadesCount 2. A released wrapper contributes 0.
            val nativeCascades = Array<Long>(cascadesCount) { i -> cascades[i].nativePtr }

            return detectHaarCascade(nativeCascades, cascadesCount, frame, imageWidth, imageHeight, colorSpace.value, corners, imageOrientation)
        }
    }
}
