package com.lanlazo.misnap.core.serverconnection

import com.lanlazo.misnap.core.Barcode
import kotlinx.serialization.Serializable

/**
 * What one capture hands to the server: a document image with its barcode, a face image, or the
 * data read from a document's chip.
 */
@Serializable
sealed class MiSnapTransactionResult {

    /**
     * Sealed subclasses are written with a type discriminator holding the class's serial name, so
     * renaming or moving one changes the output.
     */
    @Serializable
    class DocumentResult(val jpegImage: ByteArray, val barcode: Barcode?) : MiSnapTransactionResult()

    @Serializable
    class FaceResult(val jpegImage: ByteArray) : MiSnapTransactionResult()

    /**
     * Mirrors the chip data of [com.lanlazo.misnap.nfc.NfcReader.ChipData].
     */
    @Serializable
    sealed class NfcResult : MiSnapTransactionResult() {
        /**
         * The NfcResult subclasses fall under the same discriminator rule.
         */
        @Serializable
        class Icao(val photo: ByteArray?, val authenticationData: AuthenticationData) : NfcResult()

        @Serializable
        class EuDl(val photo: ByteArray?, val authenticationData: AuthenticationData) : NfcResult()

        /**
         * Shared by both chip types. activeAuthInfo and chipAuthInfo may be null.
         */
        @Serializable
        class AuthenticationData(
            val sod: ByteArray,
            val com: ByteArray,
            val dataFormat: String,
            val dataGroups: Map<Int, ByteArray>,
            val activeAuthInfo: ActiveAuthInfo?,
            val chipAuthInfo: ByteArray?
        ) {
            @Serializable
            class ActiveAuthInfo(val key: ByteArray, val signature: ByteArray, val challenge: ByteArray)
        }
    }
}
