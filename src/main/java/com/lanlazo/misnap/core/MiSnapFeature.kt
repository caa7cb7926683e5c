package com.lanlazo.misnap.core

/**
 * Licensed features, by the name the licence verifier knows them under.
 */
enum class MiSnapFeature(val value: String) {
    /**
     * The string is what LicenseUtil.featureEnabled receives; renaming the constant leaves it
     * unchanged.
     */
    FACE("Face")
}
