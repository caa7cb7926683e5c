/*
 * Serializable data class holding document fields and extending Mrz, so equality, copy and
 * encoding come generated.
 */
package com.lanlazo.misnap.core

import kotlinx.serialization.Serializable

@Serializable
data class MrzData(
        val documentNumber: String,
        val dateOfBirth: String,
        val dateOfExpiry: String,
        val country: String,
        val documentCode: String,
        val optionalData1: String = "<<<<<<<<<<<<<<"
) : Mrz()
