package com.lanlazo.misnap.core

/**
 * Custom error for reporting license issue
 */
class LicenseException(message: String) : Exception(message) {
    /**
     * Overrides the nullable Throwable message with a non-null String.
     */
    override val message: String = message
}
