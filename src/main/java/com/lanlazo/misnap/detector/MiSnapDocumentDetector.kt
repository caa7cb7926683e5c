/*
 * Turns a frame plus four document corners into a list of MRZ detections. The constructor builds
 * one detector tree per requested type and collects every leaf's cascade in leaf order.
 * findDetections runs all cascades in one native call, then walks the trees with a running index
 * so each leaf reads the bounds entry at its own position. A license failure found at construction
 * is kept and returned on every call, and outcomes are logged as session events.
 */
package com.lanlazo.misnap.detector

import android.graphics.ImageFormat
import com.lanlazo.misnap.core.ColorSpace
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil
import com.lanlazo.misnap.core.LicenseException
import com.lanlazo.misnap.core.LicenseUtil
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.detector.internal.CascadeLoaderNativeWrapper
import com.lanlazo.misnap.detector.internal.HaarCascadeNativeWrapper

/**
 * A detector for MRZ features.
 */
class MiSnapDocumentDetector {

    companion object {
        /**
         * Two thresholds shared by every cascade built in createSingle.
         */
        private val defaultThresholds = floatArrayOf(0.9f, 0.9f)

        /**
         * Top and bottom share one label, so the composite reports DETECTED_3LINE_MRZ when either
         * matches, checking top first.
         */
        internal fun create3LineMrz(license: String): CompositeDetector {
            return CompositeDetector(
                createSingle(license,
                    CascadeLoaderNativeWrapper.MrzLineLayout.MRZ_3LINE_TOP.ordinal,
                    "DETECTED_3LINE_MRZ"),
                createSingle(license,
                    CascadeLoaderNativeWrapper.MrzLineLayout.MRZ_3LINE_BOTTOM.ordinal,
                    "DETECTED_3LINE_MRZ"))
        }

        internal fun create1LineMrz(license: String): CompositeDetector =
            CompositeDetector(createSingle(license,
                CascadeLoaderNativeWrapper.MrzLineLayout.MRZ_1LINE.ordinal,
                "DETECTED_1LINE_MRZ"))

        /**
         * Creates an MRZ detector that can detect 1- or 3-line MRZs
         *
         * @param license License for producing the detector
         */
        private fun create(license: String): CompositeDetector {
            // Child order fixes the bounds layout: slot 0 is the 1-line cascade, slots 1 and 2 are
            // 3-line top and bottom. A 1-line match therefore wins over a 3-line one.
            return CompositeDetector(create1LineMrz(license), create3LineMrz(license))
        }

        private fun createSingle(
            license: String,
            mrzLineLayout: Int,
            detectionName: String,
        ): SingleDetector {
            // A detection matches when the cascade reported at least one bounding box
            return SingleDetector(HaarCascadeNativeWrapper(license,
                CascadeLoaderNativeWrapper.cascadePath(mrzLineLayout),
                1.05,
                3,
                defaultThresholds,
                null),
                { bounds: Array<IntArray> -> bounds.isNotEmpty() },
                detectionName)
        }
    }

    enum class DetectorType {
        MRZ_DETECTOR
    }

    enum class Detections {

        /**
         * An MRZ detection
         */
        MRZ_3LINE,

        MRZ_1LINE
    }

    /**
     * One tree per MRZ_DETECTOR entry requested; empty when the license check threw.
     */
    private val detectors: List<DetectionNode>
    /**
     * All trees' cascades, in the same order their bounds entries are read back in findDetections.
     */
    private val cascades = ArrayList<HaarCascadeNativeWrapper>()
    private val session = MibiData.bindSession()

    /**
     * Returns the detection result (which feature was detected)
     *
     * @param frame            Image to process
     * @param corners          Four corner points of the document, each as x and y
     * @param imageOrientation Orientation of the image
     * @return detection result (which feature was detected)
     */
    fun findDetections(
        frame: Frame,
        corners: Array<IntArray>,
        imageOrientation: Int,
    ): Result {
        // License errors are checked before libraries and input, so a detector built with a bad
        // license never touches the image.
        licenseError?.let {
            session.addUxpEvent("EDDLF")
            return Result.Failure.License(it)
        }

        if (!CascadeLoaderNativeWrapper.isLoaded() || !HaarCascadeNativeWrapper.isLoaded()) {
            session.addUxpEvent("EDDLL")
            return Result.Failure.LibraryLoad
        }

        val detectedFeatures = ArrayList<String>()
        var imageBytes: ByteArray
        val colorSpace: ColorSpace

        // NV21 and gray bytes pass through unchanged; JPEG is decoded and its resulting format
        // mapped to a ColorSpace, and RGBA is converted to gray. A null from either conversion is
        // reported as LibraryLoad, not as an image format error.
        if (frame.imageFormat == ImageFormat.NV21) {
            imageBytes = frame.imageBytes
            colorSpace = ColorSpace.NV21
        } else if (frame.imageFormat == ImageFormat.JPEG) {
            val decodedFrame = FrameUtil.decodeJpgFrame(frame.imageBytes, true)
                ?: return Result.Failure.LibraryLoad
            imageBytes = decodedFrame.imageBytes
            colorSpace = ColorSpace.valueOf(decodedFrame.imageFormat)
        } else if (frame.imageFormat == ColorSpace.RGBA.value) {
            val decodedFrame = FrameUtil.rgbaFrameToGrayscale(frame) ?: return Result.Failure.LibraryLoad
            imageBytes = decodedFrame.imageBytes
            colorSpace = ColorSpace.GRAY
        } else if (frame.imageFormat == ColorSpace.GRAY.value) {
            imageBytes = frame.imageBytes
            colorSpace = ColorSpace.GRAY
        } else {
            session.addUxpEvent("EDDIF")
            return Result.Failure.ImageFormat
        }

        // Flattens the corners to x0,y0,...,x3,y3. Fewer than four points, or a point with fewer
        // than two values, throws and becomes InputError, while extra entries are ignored.
        val cornersArray = IntArray(8)
        try {
            cornersArray[0] = corners[0][0]
            cornersArray[1] = corners[0][1]
            cornersArray[2] = corners[1][0]
            cornersArray[3] = corners[1][1]
            cornersArray[4] = corners[2][0]
            cornersArray[5] = corners[2][1]
            cornersArray[6] = corners[3][0]
            cornersArray[7] = corners[3][1]
        } catch (e: IndexOutOfBoundsException) {
            session.addUxpEvent("EDDIE")
            return Result.Failure.InputError
        }

        val bounds = HaarCascadeNativeWrapper.detectFrame(cascades,
            imageBytes,
            frame.imageSize.width,
            frame.imageSize.height,
            colorSpace,
            cornersArray,
            imageOrientation)

        // The same running-index walk as CompositeDetector.detect, but every tree's result is
        // kept, not just the first; e.g. with two MRZ_DETECTOR requests the second tree starts at
        // index 3.
        var index = 0
        for (detector in detectors) {
            val detection = detector.detect(bounds, index)
            index += detector.getBoundsCount()
            if (detection != "NO_MATCH") {
                detectedFeatures.add(detection)
            }
        }

        if (detectedFeatures.isNotEmpty()) {
            reportDetections(detectedFeatures)
        }

        // licenseExpired is set at construction, so an expired license still processes frames and
        // only flags it.
        return Result.Processed(toDetections(detectedFeatures), licenseExpired)
    }

    /**
     * Joins labels with the default comma separator, shortening the two known labels and passing
     * others through; e.g. one tree matching 3-line logs MRZ3L.
     */
    private fun reportDetections(detectedFeatures: List<String>) =
        session.addUxpEvent("SDDDD",
            detectedFeatures.joinToString { detection: String ->
                when (detection) {
                    "DETECTED_3LINE_MRZ" -> "MRZ3L"
                    "DETECTED_1LINE_MRZ" -> "MRZ1L"
                    else -> detection
                }
            })

    /**
     * Set only in the constructor; when non-null, every findDetections call fails with this
     * message.
     */
    private var licenseError: String? = null
    private var licenseExpired = false

    sealed class Result {
        data class Processed(
            val detections: List<Detections>,
            val licenseExpired: Boolean,
        ) : Result()

        sealed class Failure : Result() {
            object LibraryLoad : Failure()
            object ImageFormat : Failure()
            object InputError : Failure()
            data class License(val reason: String) : Failure()
        }
    }

    /**
     * Constructor for MiSnapDocumentDetector
     *
     * @param license           License key
     * @param requestedDetectors Varargs argument, lists which detectors to create. Order matters
     */
    constructor(
        license: String,
        vararg requestedDetectors: DetectorType,
    ) {
        // Each MRZ_DETECTOR entry creates its own tree, so a repeated entry gives repeated
        // detections.
        detectors = try {
            val mrzDetectors = requestedDetectors.filter { detector ->
                detector == DetectorType.MRZ_DETECTOR
            }.map {
                create(license)
            }

            for (detector in mrzDetectors) {
                cascades.addAll(detector.getLeaves().map(SingleDetector::getCascade))
            }
            licenseError = null
            licenseExpired = LicenseUtil.isExpired(license)
            mrzDetectors
        } catch (e: LicenseException) {
            // Leaves detectors empty and stores the message for findDetections to return.
            licenseError = e.message
            emptyList()
        }
    }

    /**
     * Unknown labels are skipped; the order and any duplicates of the known ones are kept.
     */
    private fun toDetections(detectedFeatures: List<String>): ArrayList<Detections> {
        val detections = ArrayList<Detections>()
        for (feature in detectedFeatures) {
            when (feature) {
                "DETECTED_3LINE_MRZ" -> {
                    detections.add(Detections.MRZ_3LINE)
                }

                "DETECTED_1LINE_MRZ" -> {
                    detections.add(Detections.MRZ_1LINE)
                }
            }
        }

        return detections
    }
}
