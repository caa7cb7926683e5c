/*
 * Scores each camera frame for face capture quality against thresholds read from the face analysis
 * settings. analyze stops early if the license check made at construction failed, converts the
 * frame and runs FaceDetectionManager.detect. A detection failure is mapped to a Failure subtype
 * and logged as a session event; otherwise the faces go to evaluateResults. That method collects
 * passed checks, while the check helpers write failing metrics into the shared faceAnalysisUxp
 * object. commitFaceAnalysisUxp then sends that JSON to the session only when it is non-empty and
 * differs from the previous frame's, and resets it.
 */
package com.lanlazo.misnap.face

import android.graphics.Rect
import android.util.Log
import android.util.Size

import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.face.Face
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.LicenseException
import com.lanlazo.misnap.core.LicenseUtil
import com.lanlazo.misnap.core.MiSnapFeature
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.face.detection.FaceDetectionManager

import java.util.concurrent.ExecutionException

import org.json.JSONObject

/**
 * The license is checked once here, but the thresholds are read from settings.advanced on every
 * access through the getters below.
 */
class MiSnapFaceAnalyzer @JvmOverloads constructor(
        private val settings: MiSnapSettings.Analysis.Face,
        license: String,
        private val faceDetectorWrapper: FaceDetectionManager = FaceDetectionManager()) {

    /**
     * Declared before licenseFailure so its initializer runs first; declared after, its "= false"
     * would overwrite the value set in the licenseFailure initializer.
     */
    private var isLicenseExpired = false

    sealed class Result {
        /**
         * passedFaceChecks holds only the checks that passed, so an empty list means no face was
         * found.
         */
        data class Processed(
                val passedFaceChecks: List<FaceCheck> = emptyList(),
                val faceBoundingBox: Array<IntArray> = emptyArray<IntArray>(), // x, y quadrilateral
                val licenseExpired: Boolean) : Result() {

            enum class FaceCheck {
                IS_FACE_WITHIN_MIN_PADDING,
                IS_FACE_WITHIN_MIN_FILL,
                IS_FACE_WITHIN_MAX_ANGLE,
                IS_FACE_FOUND,
                IS_SINGLE_FACE_DETECTED,
                IS_WITH_EYES_OPEN,
                IS_SMILING
            }
        }

        /**
         * Kinds of failure, mapped from detector exceptions by toFailure, except InputFormat and
         * License, which analyze returns itself.
         */
        sealed class Failure : Result() {
            object InputFormat : Failure()
            object Downloading : Failure()
            object Initialization : Failure()
            object Execution : Failure()
            object Interruption : Failure()
            object Processing : Failure()
            data class License(val reason: String) : Failure()
        }

    }

    private companion object {
        private const val TAG = "MiSnapFaceAnalyzer"
        private const val FACE_ANALYSIS_UXP = "FFAAF"
        private const val FACE_IMAGE_CAPTURED = "FAISF"
        private const val FACE_COUNT = "FAMFF"
        private const val FACE_INITIALIZE_FAIL = "EFADI"
        private const val FACE_IN_DOWNLOAD_FAIL = "EFADD"
        private const val FACE_FRAME_IN_FAIL = "EFAII"
        private const val FACE_FRAME_PROCESSING_FAIL = "EFADP"
        private const val FACE_FRAME_EXECUTION_FAIL = "EFAFDE"
        private const val FACE_INTERRUPTION_FAIL = "EFADN"
        private const val FACE_NOT_DETECTED = "FAINF"
        private const val SMILE_CONFIDENCE = "FAISC"
        private const val EYES_OPEN_CONFIDENCE = "FAIEO"
        private const val MAX_ANGLE = "FAIMA"
        private const val MIN_FILL = "FAIMF"
        private const val MIN_PADDING = "FAIMP"
        private const val LICENSE_FAIL = "EFALF"
    }

    private val minSmileConfidence: Float
        get() {
            // The setting is in thousandths, so a stored 500 becomes 0.5 and is compared directly
            // with ML Kit's 0 to 1 smile probability.
            return FaceAnalysisSettings.getMinSmileConfidence(settings.advanced) / 1000f
        }

    private val minEyesOpenConfidence: Float
        get() {
            return FaceAnalysisSettings.getMinEyesOpenConfidence(settings.advanced) / 1000f
        }

    private val maxAngle: Float
        get() {
            // Compared with the absolute head Euler angles in degrees (see isWithinMaxAngle).
            return FaceAnalysisSettings.getMaxAngle(settings.advanced).toFloat()
        }

    private val minPadding: Int
        get() {
            // Compared with the smallest pixel gap between the face box and an image edge.
            return FaceAnalysisSettings.getMinPadding(settings.advanced)
        }

    private val minHorizontalFill: Int
        get() {
            // In thousandths of the image width, e.g. 250 means the face must span at least a
            // quarter of the width.
            return FaceAnalysisSettings.getMinHorizontalFill(settings.advanced)
        }

    private val session = MibiData.bindSession()

    // Holds the license error message, or null when the license allows face analysis
    private val licenseFailure: String? = try {
        // If featureEnabled throws, isExpired is never called and isLicenseExpired stays false.
        LicenseUtil.featureEnabled(license, MiSnapFeature.FACE.value)
        isLicenseExpired = LicenseUtil.isExpired(license)

        null
    } catch (e: LicenseException) {
        e.message
    }

    /**
     * Filled by the check helpers during one evaluateResults call. previousFaceAnalysisUxp keeps
     * the last committed object so that repeated identical results are not sent again.
     */
    private var faceAnalysisUxp = JSONObject()
    private var previousFaceAnalysisUxp = JSONObject()

    fun analyze(frame: Frame): Result {
        // A license failure is returned, and its event added, on every call; no detection is
        // attempted.
        if (licenseFailure != null) {
            session.addUxpEvent(LICENSE_FAIL)
            return Result.Failure.License(licenseFailure)
        }
        val image =
                frame.toInputImage() ?: return Result.Failure.InputFormat.also {
                    session.addUxpEvent(FACE_FRAME_IN_FAIL)
                }

        // Only detector failures go through reportFailure; the success path records its events
        // through commitFaceAnalysisUxp instead.
        return when (val result = faceDetectorWrapper.detect(image)) {
            is FaceDetectionManager.DetectionResult.Success -> evaluateResults(result.faces, frame.imageSize, frame.rotationDegrees)
            is FaceDetectionManager.DetectionResult.Failure -> toFailure(result).also { reportFailure(it) }
        }
    }

    // Face detection takes place in Google Mlkit and the results are passed in to the function
    // here.
    internal fun evaluateResults(detectedFaces: List<Face>, imageSize: Size, rotationDegrees: Int): Result.Processed {
        // Exactly one face runs the full set of checks. Zero faces give no checks, and several
        // faces give IS_FACE_FOUND only, with no bounding box in either case.
        val processed = when {
            detectedFaces.isEmpty() -> {
                // Detected no faces
                faceAnalysisUxp.put(FACE_NOT_DETECTED, 0)
                Result.Processed(licenseExpired = isLicenseExpired)
            }
            detectedFaces.size > 1 -> {
                // Detected multiple faces
                faceAnalysisUxp.put(FACE_COUNT, detectedFaces.size.toString())
                Result.Processed(listOf(Result.Processed.FaceCheck.IS_FACE_FOUND), licenseExpired = isLicenseExpired)
            }
            else -> {
                // Detected a single face
                val passedFaceChecks =
                        mutableListOf(Result.Processed.FaceCheck.IS_FACE_FOUND, Result.Processed.FaceCheck.IS_SINGLE_FACE_DETECTED)

                val face = detectedFaces.first()

                val faceBoundingBox = face.boundingBox
                val headX = face.headEulerAngleX
                val headY = face.headEulerAngleY
                val headZ = face.headEulerAngleZ
                // Missing probabilities become 0f, so the eye and smile checks fail instead of
                // throwing.
                val leftEyeOpenProbability = face.leftEyeOpenProbability ?: 0f
                val rightEyeOpenProbability = face.rightEyeOpenProbability ?: 0f
                val smilingProbability = face.smilingProbability ?: 0f

                // For 90 or 270 degrees the width and height are swapped, e.g. 1920x1080 becomes
                // 1080x1920. Fill and padding are then measured against the upright image, the
                // same orientation ML Kit uses for the bounding box.
                val adjustedImageSize = getRotatedSize(imageSize.width, imageSize.height, rotationDegrees)

                faceAnalysisUxp.put(FACE_IMAGE_CAPTURED, 1)
                // Smile confidence is recorded for every single face, whether or not the smile
                // check passes.
                faceAnalysisUxp.put(SMILE_CONFIDENCE, roundConfidence(smilingProbability))

                if (isWithinMinFill(faceBoundingBox.width(), adjustedImageSize.width)) {
                    passedFaceChecks.add(Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_FILL)
                }

                if (isWithinMinPadding(faceBoundingBox, adjustedImageSize)) {
                    passedFaceChecks.add(Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_PADDING)
                }

                if (isWithinMaxAngle(headX, headY, headZ)) {
                    passedFaceChecks.add(Result.Processed.FaceCheck.IS_FACE_WITHIN_MAX_ANGLE)
                }

                if (areEyesOpen(leftEyeOpenProbability, rightEyeOpenProbability)) {
                    passedFaceChecks.add(Result.Processed.FaceCheck.IS_WITH_EYES_OPEN)
                }

                if (isSmileConfident(smilingProbability)) {
                    passedFaceChecks.add(Result.Processed.FaceCheck.IS_SMILING)
                }

                // Corners go clockwise from top-left: (left, top), (right, top), (right, bottom),
                // (left, bottom).
                val faceBounds = arrayOf(
                        intArrayOf(faceBoundingBox.left, faceBoundingBox.top),
                        intArrayOf(faceBoundingBox.right, faceBoundingBox.top),
                        intArrayOf(faceBoundingBox.right, faceBoundingBox.bottom),
                        intArrayOf(faceBoundingBox.left, faceBoundingBox.bottom))

                Result.Processed(passedFaceChecks, faceBounds, isLicenseExpired)
            }
        }

        // Runs for every outcome, including no faces and multiple faces, so the previous-UXP
        // record always reflects the latest frame.
        commitFaceAnalysisUxp()
        return processed
    }

    private fun getRotatedSize(frameWidth: Int, frameHeight: Int, rotationAdjustment: Int): Size {
        // When rotating the values switch and need adjusted
        return when (rotationAdjustment) {
            90, 270 -> Size(frameHeight, frameWidth)
            else -> Size(frameWidth, frameHeight)
        }
    }

    /**
     * MlKitException with UNAVAILABLE becomes Downloading; any other ML Kit code and
     * IllegalStateException become Initialization. Unrecognised exceptions become Processing.
     */
    private fun toFailure(error: FaceDetectionManager.DetectionResult.Failure): Result.Failure = when (val exception = error.error) {
        is MlKitException -> {
            Log.e(TAG, "Unable to analyze frame, ML Kit exception", error.error)
            // UNAVAILABLE means the detection model is not available yet
            if (exception.errorCode == MlKitException.UNAVAILABLE) {
                Result.Failure.Downloading
            } else {
                Result.Failure.Initialization
            }
        }
        is IllegalStateException -> Result.Failure.Initialization.also { Log.e(TAG, "Unable to continue, unrecoverable exception", error.error) }
        is ExecutionException -> Result.Failure.Execution.also { Log.e(TAG, "Unable to analyze frame, ML Kit Task failed", error.error) }
        is InterruptedException -> Result.Failure.Interruption.also { Log.e(TAG, "Unable to analyze frame, execution interrupted", error.error) }
        else -> Result.Failure.Processing.also { Log.e(TAG, "Unable to analyze frame", error.error) }
    }

    private fun reportFailure(faceAnalyzerError: Result.Failure) {
        // License and InputFormat fall into the empty branch because analyze adds their events
        // before returning.
        when(faceAnalyzerError) {
            is Result.Failure.Processing -> session.addUxpEvent(FACE_FRAME_PROCESSING_FAIL)
            is Result.Failure.Interruption -> session.addUxpEvent(FACE_INTERRUPTION_FAIL)
            is Result.Failure.Execution -> session.addUxpEvent(FACE_FRAME_EXECUTION_FAIL)
            is Result.Failure.Initialization -> session.addUxpEvent(FACE_INITIALIZE_FAIL)
            is Result.Failure.Downloading -> session.addUxpEvent(FACE_IN_DOWNLOAD_FAIL)
            else -> {}
        }
    }

    private fun commitFaceAnalysisUxp() {
        // Sends nothing when nothing was recorded or when it matches the last frame. previous is
        // replaced even when empty, so the frame sequence A, A, empty, A sends A twice.
        if ((faceAnalysisUxp.length() > 0) && !isSameUxp(faceAnalysisUxp, previousFaceAnalysisUxp)) {
            session.addUxpEvent(FACE_ANALYSIS_UXP, faceAnalysisUxp.toString())
        }

        previousFaceAnalysisUxp = faceAnalysisUxp
        faceAnalysisUxp = JSONObject()
    }

    /**
     * Fill is face width per thousand of image width, e.g. 300 px in 1080 px gives 277.8. That
     * fails against a setting of 300, and 277.8 is logged as a string.
     */
    private fun isWithinMinFill(faceWidthPx: Int, imageWidthPx: Int): Boolean = (faceWidthPx.toFloat() / imageWidthPx * 1000 >= minHorizontalFill).also { within ->
        if (!within) {
            faceAnalysisUxp.put(MIN_FILL, (faceWidthPx.toFloat() / imageWidthPx * 1000).toString())
        }
    }

    private fun isWithinMinPadding(faceBounds: Rect, imageSize: Size): Boolean {
        val distances = listOf(
                faceBounds.left,
                faceBounds.top,
                imageSize.width - faceBounds.right,
                imageSize.height - faceBounds.bottom)
        // Takes the smallest of the four gaps and clamps it at 0 when the box crosses an edge.
        // Gaps 40, 100, 60, -10 give 0.
        val minDistance = Math.max(distances.sorted().first(), 0)

        return (minDistance >= minPadding).also { within ->
            if (!within) {
                faceAnalysisUxp.put(MIN_PADDING, minDistance)
            }
        }
    }

    private fun areEyesOpen(leftEyeOpenProbability: Float, rightEyeOpenProbability: Float): Boolean {
        // Both eyes must reach the threshold; on failure only the lower of the two probabilities
        // is logged.
        val eyesOpen = (leftEyeOpenProbability >= minEyesOpenConfidence && rightEyeOpenProbability >= minEyesOpenConfidence)
        if (!eyesOpen) {
            faceAnalysisUxp.put(EYES_OPEN_CONFIDENCE, roundConfidence(Math.min(leftEyeOpenProbability, rightEyeOpenProbability)))
        }
        return eyesOpen
    }

    private fun isWithinMaxAngle(angleX: Float, angleY: Float, angleZ: Float): Boolean {
        // Uses the largest absolute angle on any axis, e.g. X 5, Y -25, Z 10 gives 25, which fails
        // against a limit of 20.
        val maxAngle = Math.max(Math.abs(angleX), Math.max(Math.abs(angleY), Math.abs(angleZ)))
        val withinAngle = maxAngle <= this.maxAngle
        if (!withinAngle) {
            faceAnalysisUxp.put(MAX_ANGLE, roundConfidence(maxAngle))
        }

        return withinAngle
    }

    /**
     * Logs nothing itself, because evaluateResults records the smile confidence before this runs.
     */
    private fun isSmileConfident(smileConfidence: Float): Boolean {
        return smileConfidence >= minSmileConfidence
    }

    private fun isSameUxp(uxp1: JSONObject, uxp2: JSONObject): Boolean {
        var isSame = true

        // The objects are equal when they have the same number of keys and every key of uxp1 is in
        // uxp2 with an equal value. Kotlin == uses equals, so the boxed numbers are compared by
        // value.
        if (uxp1.length() == uxp2.length()) {
            val iterator = uxp1.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                if (!uxp2.has(key) || !(uxp1.get(key) == uxp2.get(key))) {
                    isSame = false
                    break
                }
            }
        } else {
            isSame = false
        }

        return isSame
    }

    private fun roundConfidence(value: Float): Float {
        // Rounds to two decimals with Math.rint, e.g. 0.456 gives 0.46. Any result at or below
        // 0.05, such as 0.047 rounding to 0.05, is reported as 0. Head angles pass through this as
        // well, e.g. 25.347 gives 25.35.
        val rounded = Math.rint((value * 100).toDouble()).toFloat() / 100

        return if (rounded <= .05f) {
            0f
        } else {
            rounded
        }
    }
}
