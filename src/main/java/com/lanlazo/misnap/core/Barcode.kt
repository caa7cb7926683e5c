package com.lanlazo.misnap.core

import kotlinx.serialization.Serializable

/**
 * A barcode read from a document: its decoded text.
 */
@Serializable
data class Barcode(val value: String)
