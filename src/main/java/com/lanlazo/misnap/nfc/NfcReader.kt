package com.lanlazo.misnap.nfc

import kotlinx.serialization.Serializable

/**
 * Reads an electronic document's chip over NFC. Here it holds only the form of the data read.
 */
class NfcReader {

    /**
     * What was read from a chip: the holder's photo and the data that lets a server check the
     * chip's authenticity.
     */
    @Serializable
    sealed class ChipData {
        /** A passport or ID card chip (ICAO 9303). */
        @Serializable
        class Icao(val photo: ByteArray?, val authenticationData: AuthenticationData) : ChipData()

        /** A European driving licence chip. */
        @Serializable
        class EuDl(val photo: ByteArray?, val authenticationData: AuthenticationData) : ChipData()

        /**
         * @param sod the document security object
         * @param com the common data group listing the groups present
         * @param dataFormat the chip's data format
         * @param dataGroups each data group read, by number
         * @param activeAuthInfo the active authentication exchange, when the chip offers it
         * @param chipAuthInfo the chip authentication public key info, when the chip offers it
         */
        @Serializable
        class AuthenticationData(
            val sod: ByteArray,
            val com: ByteArray,
            val dataFormat: String,
            val dataGroups: Map<Int, ByteArray>,
            val activeAuthInfo: ActiveAuthInfo? = null,
            val chipAuthInfo: ByteArray? = null
        ) {
            /** The chip's public key, its signature and the challenge it signed. */
            @Serializable
            class ActiveAuthInfo(val key: ByteArray, val signature: ByteArray, val challenge: ByteArray)
        }
    }
}
