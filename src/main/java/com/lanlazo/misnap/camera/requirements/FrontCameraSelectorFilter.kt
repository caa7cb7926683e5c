/*
 * Picks front-facing cameras and works out preview, analysis and capture sizes for them. Exact
 * sizes from a list of three are tried first. Otherwise preview and analysis fall back to the
 * aspect ratio of the capture size found. filterCameras keeps cameras that meet the exact-size
 * rule and uses the ratio rule only when none do. getCameraInfo repeats the size resolution for
 * one camera, so its result does not depend on which pass selected it. Focus support is reported
 * but never decides selection.
 */
package com.lanlazo.misnap.camera.requirements

import android.hardware.camera2.CameraCharacteristics
import android.util.Rational
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import com.lanlazo.misnap.camera.Camera2InfoAdapter
import com.lanlazo.misnap.camera.FocusMode
import com.lanlazo.misnap.camera.util.CameraSizeUtil
import com.lanlazo.misnap.core.MiSnapCameraInfo

/**
 * CameraSelectorFilter for front-facing cameras.
 */
class FrontCameraSelectorFilter : CameraSelectorFilter {
    /**
     * findFirstSupportedSize receives these in this order, so 1920x1080 is asked about before the
     * smaller sizes.
     */
    internal val targetSizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))
    internal val targetCameraFacingDirection = CameraCharacteristics.LENS_FACING_FRONT

    /**
     * Filters a list of camera info objects for suitable front-facing cameras.
     *
     * Cameras whose outputs include one of the target sizes are preferred; if none qualify,
     * cameras with outputs matching the capture aspect ratio are accepted.
     *
     * @param cameraInfoList List of available camera info objects
     * @return Filtered list of suitable cameras
     */
    override fun filterCameras(cameraInfoList: List<Camera2CameraInfo>): List<Camera2CameraInfo> {
        // Strict pass: preview and analysis must each offer a target size exactly.
        val sufficientCameras = cameraInfoList.filter { isCameraSufficient(it, forceSupportedSizes = true) }

        // ifEmpty makes the relaxed pass run only when the strict pass kept nothing.
        return sufficientCameras.ifEmpty {
            cameraInfoList.filter { isCameraSufficient(it, forceSupportedSizes = false) }
        }
    }

    override fun getCameraInfo(cameraInfo: Camera2CameraInfo): MiSnapCameraInfo? {
        val adapter = Camera2InfoAdapter(cameraInfo)
        // Back-facing or external lenses return null.
        if (adapter.getLensFacingDirection() != targetCameraFacingDirection) {
            return null
        }
        // Any one of the three autofocus modes is enough. This value only goes into the result and
        // is never required.
        val allowAutoFocus = CameraSizeUtil.createFocusModeSupport(adapter.getSupportedFocusModes())
                                             .run { supportsFocusMode(FocusMode.AUTO_FOCUS)
                                                    || supportsFocusMode(FocusMode.CONTINUOUS_PICTURE_FOCUS)
                                                    || supportsFocusMode(FocusMode.CONTINUOUS_VIDEO_FOCUS) }
        val supportsTorch = adapter.hasFlash()

        val previewSize = CameraSizeUtil.findFirstSupportedSize(adapter.getPreviewImageOutputSizes(), targetSizes)
        val analysisSize = CameraSizeUtil.findFirstSupportedSize(adapter.getAnalyzerImageOutputSizes(), targetSizes)
        val captureSize = CameraSizeUtil.findFirstSupportedSize(adapter.getCaptureImageOutputSizes(), targetSizes)
        // For example, a 1280x720 capture gives Rational(1280, 720) and a 640x480 capture gives
        // Rational(640, 480). The fallbacks below use this ratio. It is null when the capture
        // outputs contain no target size.
        val aspectRatio = when (captureSize) {
            null -> null
            else -> Rational(captureSize.width, captureSize.height)
        }

        // First attempt to hit a list of acceptable sizes (e.g. 1080, 720, and 640x480) and use
        // direct matches if available, falling back to aspect ratio matching if not.
        var isAcceptableConfig = true
        // A miss marks the config as not acceptable even when the ratio fallback finds a size.
        // With no capture ratio, the fallback is skipped and the preview stays null.
        val resolvedPreviewSize = when (previewSize) {
            null -> {
                isAcceptableConfig = false
                if (aspectRatio == null) null else CameraSizeUtil.findBestSize(
                    adapter.getPreviewImageOutputSizes(),
                    aspectRatio
                )
            }
            else -> previewSize
        }
        // Analysis resolves separately from preview, so the two can differ. For example, preview
        // 1920x1080 and analysis 640x480 are both exact hits and keep the config acceptable.
        val resolvedAnalysisSize = when (analysisSize) {
            null -> {
                isAcceptableConfig = false
                if (aspectRatio == null) null else CameraSizeUtil.findBestSize(
                    adapter.getAnalyzerImageOutputSizes(),
                    aspectRatio
                )
            }
            else -> analysisSize
        }
        // Capture has no fallback. If none of the three target sizes is offered, the method
        // returns null.
        val resolvedCaptureSize = captureSize

        return if (resolvedPreviewSize != null && resolvedAnalysisSize != null
                                               && resolvedCaptureSize != null) {
            // The first flag reflects only exact preview and analysis matches, not focus support.
            MiSnapCameraInfo(isAcceptableConfig,
                             allowAutoFocus,
                             supportsTorch,
                             resolvedPreviewSize,
                             resolvedAnalysisSize,
                             resolvedCaptureSize)
        } else {
            null
        }
    }

    internal fun isCameraSufficient(cameraInfo: Camera2CameraInfo, forceSupportedSizes: Boolean): Boolean {
        val adapter = Camera2InfoAdapter(cameraInfo)
        // Both passes require this, since the relaxed pass takes its ratio from the capture size.
        val stillFormat = targetSizes.any { CameraSizeUtil.containsSize(adapter.getCaptureImageOutputSizes(), it) }
        val isDirectionCorrect = adapter.getLensFacingDirection() == targetCameraFacingDirection
        val captureSize = CameraSizeUtil.findFirstSupportedSize(adapter.getCaptureImageOutputSizes(), targetSizes)
        val aspectRatio = when (captureSize) {
            null -> null
            else -> Rational(captureSize.width, captureSize.height)
        }
        // In the strict pass, any target size among the preview outputs counts. Otherwise
        // findBestSize must return a size for the capture ratio, which is impossible when the
        // ratio is null.
        val canCoverPreviewSize = when {
            forceSupportedSizes -> targetSizes.any { preview -> CameraSizeUtil.containsSize(adapter.getPreviewImageOutputSizes(), preview) }
            else -> aspectRatio != null && CameraSizeUtil.findBestSize(
                    adapter.getPreviewImageOutputSizes(), aspectRatio) != null
        }
        // This follows the same rules as preview, applied to the analyzer outputs.
        val canCoverAnalysisSize = when {
            forceSupportedSizes -> targetSizes.any { analysis -> CameraSizeUtil.containsSize(adapter.getAnalyzerImageOutputSizes(), analysis) }
            else -> aspectRatio != null && CameraSizeUtil.findBestSize(
                    adapter.getAnalyzerImageOutputSizes(), aspectRatio) != null
        }

        // Direction, preview, capture and analysis must all hold. Focus is never checked.
        return isDirectionCorrect && canCoverPreviewSize && stillFormat && canCoverAnalysisSize
    }
}
