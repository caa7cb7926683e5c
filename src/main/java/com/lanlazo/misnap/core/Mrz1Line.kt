/*
 * Serializable Mrz subtype holding one string, compared by value as a data class.
 */
package com.lanlazo.misnap.core

import kotlinx.serialization.Serializable

@Serializable
@Suppress("ktlint:standard:property-naming")
data class Mrz1Line(val mrzString: String) : Mrz()
