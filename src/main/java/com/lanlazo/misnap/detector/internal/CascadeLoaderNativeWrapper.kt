/*
 * Loads the "cascadesJni" native library the first time the companion object is used and records
 * in loaded whether that worked. loadCascade and cascadePath then ask native code for a cascade
 * string by integer id.
 */
package com.lanlazo.misnap.detector.internal

import android.util.Log

internal class CascadeLoaderNativeWrapper {

    enum class MrzLineLayout {
        MRZ_3LINE_TOP,
        MRZ_3LINE_BOTTOM,
        MRZ_1LINE
    }

    companion object {
        private var loaded = false

        @JvmStatic
        external fun loadCascade(cascadeId: Int): String

        /**
         * Because of this block, callers should check isLoaded() first: if loading failed, every
         * native call here throws UnsatisfiedLinkError.
         */
        init {
            try {
                System.loadLibrary("cascadesJni")
                loaded = true
            } catch (x: UnsatisfiedLinkError) {
                Log.e("CascadeLoader", "Unable to load native library", x)
            }
        }

        fun isLoaded(): Boolean {
            return loaded
        }

        /**
         * The cascade for a [MrzLineLayout] ordinal, as the native loader gives it.
         */
        fun cascadePath(cascadeId: Int): String = loadCascade(cascadeId)
    }
}
