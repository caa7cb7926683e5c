/*
 * Defines four serializable result variants, and because the base class is sealed, a when over a
 * result can cover exactly these four. Every variant carries the mibiData string and the
 * licenseExpired flag alongside its own capture output.
 */
package com.lanlazo.misnap.workflow

import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.nfc.NfcReader
import kotlinx.serialization.Serializable

/**
 * Various simple classes representing the collected data from an instance of each capture type
 * within the workflow.
 */
@Serializable
sealed class MiSnapFinalResult {

    /**
     * Only the JPEG, warnings, mibiData and licenseExpired must be supplied, because video and
     * barcode default to null.
     */
    @Serializable
    class BarcodeSession(
        val jpegImage: ByteArray,
        val video: ByteArray? = null,
        val barcode: Barcode? = null,
        val warnings: List<MiSnapController.FeedbackResult.UserAction>,
        val mibiData: String,
        val licenseExpired: Boolean
    ) : MiSnapFinalResult()

    /**
     * Unlike the barcode variant, mrz and barcode have no default, so callers must pass null
     * explicitly when either is absent.
     */
    @Serializable
    class DocumentSession(
        val jpegImage: ByteArray,
        val video: ByteArray? = null,
        val mrz: Mrz?,
        val barcode: Barcode?,
        val warnings: List<MiSnapController.FeedbackResult.UserAction>,
        val mibiData: String,
        val licenseExpired: Boolean
    ) : MiSnapFinalResult()

    @Serializable
    class FaceSession(
        val jpegImage: ByteArray,
        val video: ByteArray? = null,
        val warnings: List<MiSnapController.FeedbackResult.UserAction>,
        val mibiData: String,
        val licenseExpired: Boolean
    ) : MiSnapFinalResult()

    /**
     * Holds chip data with no image, video or warnings.
     */
    @Serializable
    class NfcSession(
        val nfcData: NfcReader.ChipData,
        val mibiData: String,
        val licenseExpired: Boolean
    ) : MiSnapFinalResult()

}
