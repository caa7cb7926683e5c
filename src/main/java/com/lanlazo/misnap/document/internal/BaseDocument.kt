package com.lanlazo.misnap.document.internal

import com.lanlazo.misnap.core.Mrz

/**
 * What was read from a document's text: nothing, a check's MICR line fields, or an identity
 * document's MRZ.
 */
sealed class BaseDocument {

    /**
     * Only Identity overrides this, so None and Check give no MRZ.
     */
    open fun toMrz(): Mrz? = null

    object None : BaseDocument()

    data class Check(
        val accountNumber: String,
        val checkNumber: String,
        val routingTransit: String
    ) : BaseDocument()

    data class Identity(val mrz: Mrz) : BaseDocument() {
        override fun toMrz(): Mrz = mrz
    }
}
