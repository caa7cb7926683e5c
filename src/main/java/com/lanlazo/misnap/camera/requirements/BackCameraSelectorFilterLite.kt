/*
 * Picks back-facing cameras that offer 1920x1080, 1280x720 or 640x480 and works out the sizes to
 * use. Focus support never affects selection here. Fallback sizes are matched to the shape of the
 * capture size found, not to a fixed ratio. filterCameras first asks for exact target sizes for
 * preview and analysis and relaxes to ratio matching only if no camera passes. getCameraInfo
 * resolves sizes for one camera and returns null when any of the three cannot be resolved.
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
 * CameraSelectorFilter for back-facing cameras, accepting 1080p, 720p and 640x480 outputs.
 */
class BackCameraSelectorFilterLite : CameraSelectorFilter {
    /**
     * findFirstSupportedSize receives these in this order. Any listed size counts as an exact hit.
     */
    internal val targetSizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))
    internal val targetCameraFacingDirection = CameraCharacteristics.LENS_FACING_BACK

    override fun filterCameras(cameraInfoList: List<Camera2CameraInfo>): List<Camera2CameraInfo> {
        // The relaxed pass below runs only when this strict pass keeps no camera.
        val sufficientCameras = cameraInfoList.filter { isCameraSufficient(it, forceSupportedSizes = true) }

        return sufficientCameras.ifEmpty {
            cameraInfoList.filter { isCameraSufficient(it, forceSupportedSizes = false) }
        }
    }

    override fun getCameraInfo(cameraInfo: Camera2CameraInfo): MiSnapCameraInfo? {
        val adapter = Camera2InfoAdapter(cameraInfo)
        if (adapter.getLensFacingDirection() != targetCameraFacingDirection) {
            // Cameras not facing back get no info from this filter.
            return null
        }
        val allowAutoFocus = CameraSizeUtil.createFocusModeSupport(adapter.getSupportedFocusModes())
                                             .run { supportsFocusMode(FocusMode.AUTO_FOCUS)
                                                    || supportsFocusMode(FocusMode.CONTINUOUS_PICTURE_FOCUS)
                                                    || supportsFocusMode(FocusMode.CONTINUOUS_VIDEO_FOCUS) }
        val supportsTorch = adapter.hasFlash()

        val previewSize = CameraSizeUtil.findFirstSupportedSize(adapter.getPreviewImageOutputSizes(), targetSizes)
        val analysisSize = CameraSizeUtil.findFirstSupportedSize(adapter.getAnalyzerImageOutputSizes(), targetSizes)
        val captureSize = CameraSizeUtil.findFirstSupportedSize(adapter.getCaptureImageOutputSizes(), targetSizes)
        // For example, a 640x480 capture gives Rational(640, 480), so preview and analysis
        // fallbacks look for that 4:3 shape rather than 16:9. The ratio is null when no target
        // capture size exists.
        val aspectRatio = when (captureSize) {
            null -> null
            else -> Rational(captureSize.width, captureSize.height)
        }

        // First attempt to hit a list of acceptable sizes (e.g. 1080 and 720) and use direct
        // matches if available, falling back to aspect ratio matching if not.
        var isAcceptableConfig = true
        // Preview and analysis resolve separately. Preview at 1920x1080 and analysis at 1280x720
        // are both exact hits and keep the config acceptable.
        val resolvedPreviewSize = when {
            previewSize != null -> previewSize
            aspectRatio != null -> {
                isAcceptableConfig = false
                CameraSizeUtil.findBestSize(adapter.getPreviewImageOutputSizes(), aspectRatio)
            }
            else -> {
                isAcceptableConfig = false
                null
            }
        }
        val resolvedAnalysisSize = when {
            analysisSize != null -> analysisSize
            aspectRatio != null -> {
                isAcceptableConfig = false
                CameraSizeUtil.findBestSize(adapter.getAnalyzerImageOutputSizes(), aspectRatio)
            }
            else -> {
                isAcceptableConfig = false
                null
            }
        }
        val resolvedCaptureSize = captureSize

        return if (resolvedPreviewSize != null && resolvedAnalysisSize != null
                                               && resolvedCaptureSize != null) {
            // Focus is not folded into the first flag here. It only reports whether preview and
            // analysis matched a target size exactly.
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
        // Both passes require this. The relaxed pass takes its ratio from this same capture size,
        // so no capture match also means no ratio to fall back on.
        val stillFormat = targetSizes.any { CameraSizeUtil.containsSize(adapter.getCaptureImageOutputSizes(), it) }
        val isDirectionCorrect = adapter.getLensFacingDirection() == targetCameraFacingDirection
        val captureSize = CameraSizeUtil.findFirstSupportedSize(adapter.getCaptureImageOutputSizes(), targetSizes)
        val aspectRatio = when (captureSize) {
            null -> null
            else -> Rational(captureSize.width, captureSize.height)
        }
        // The strict pass needs any target size among the preview outputs. The relaxed pass needs
        // a findBestSize result for the capture ratio.
        val canCoverPreviewSize = if (forceSupportedSizes)
            targetSizes.any { preview -> CameraSizeUtil.containsSize(adapter.getPreviewImageOutputSizes(), preview) }
         else
            aspectRatio != null && CameraSizeUtil.findBestSize(
                    adapter.getPreviewImageOutputSizes(),
                    aspectRatio
            ) != null
        val canCoverAnalysisSize = if (forceSupportedSizes)
            targetSizes.any { analysis -> CameraSizeUtil.containsSize(adapter.getAnalyzerImageOutputSizes(), analysis) }
         else
            aspectRatio != null && CameraSizeUtil.findBestSize(
                    adapter.getAnalyzerImageOutputSizes(),
                    aspectRatio
            ) != null

        // There is no focus check, so a camera offering no autofocus mode can still be selected.
        return isDirectionCorrect && canCoverPreviewSize && stillFormat && canCoverAnalysisSize
    }
}
