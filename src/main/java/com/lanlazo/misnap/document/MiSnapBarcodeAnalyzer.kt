/*
 * Decodes at most one barcode per frame. analyze first returns any license error found at
 * construction. It then gets luminance bytes from toGray and passes them to a single zxing reader
 * that is kept for the analyzer's life. A frame with no readable barcode still yields Processed,
 * with a null barcode. An expired license is reported alongside the result and does not block it.
 */
package com.lanlazo.misnap.document

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.LicenseException
import com.lanlazo.misnap.core.LicenseUtil

/**
 * Reads a barcode (PDF417, QR, Data Matrix, Aztec or Code 128) from a frame's grey levels with
 * zxing; a frame without one gives no barcode.
 */
class MiSnapBarcodeAnalyzer(license: String) {
    sealed class Result {
        data class Processed(val barcode: Barcode?, val licenseExpired: Boolean) : Result()

        sealed class Failure : Result() {
            object ImageFormat : Failure()
            data class License(val reason: String) : Failure()
        }
    }

    /**
     * The hints are set once here. decodeWithState keeps the hints already set, so they are not
     * passed again on each frame.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf<DecodeHintType, Any>(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.CODE_128),
            DecodeHintType.TRY_HARDER to true
        ))
    }
    private var licenseError: String? = null
    private var licenseExpired = false

    /**
     * A license that can't be parsed is stored, and every later analyze returns it as a failure.
     * An expired license still lets frames be processed.
     */
    init {
        try {
            licenseExpired = LicenseUtil.isExpired(license)
        } catch (e: LicenseException) {
            licenseError = e.message
        }
    }

    fun analyze(frame: Frame): Result {
        licenseError?.let { return Result.Failure.License(it) }
        val gray = toGray(frame) ?: return Result.Failure.ImageFormat
        val (width, height) = frame.imageSize.width to frame.imageSize.height
        // The whole luminance plane is used: the crop starts at 0,0, spans the full frame, and is
        // not mirrored.
        val source = PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false)
        val barcode = try {
            Barcode(reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text)
        } catch (e: ReaderException) {
            null
        }
        return Result.Processed(barcode, licenseExpired)
    }
}
