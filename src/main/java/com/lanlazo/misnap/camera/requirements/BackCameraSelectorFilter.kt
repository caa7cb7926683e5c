/*
 * Picks back-facing cameras and works out the output sizes to use with them. filterCameras runs
 * isCameraSufficient twice. The first pass needs focus support and exact target sizes for preview
 * and analysis. Only if that pass keeps no camera does a second pass drop the focus rule and
 * accept any size findBestSize gives for 16:9. getCameraInfo then resolves sizes for one camera on
 * its own, without relying on that filtering, and capture size must be an exact target size in
 * both places.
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
 * CameraSelectorFilter for back-facing cameras.
 * This implementation prefers 1080p, and will accept 720p, falling back to a 16:9 size.
 */
class BackCameraSelectorFilter : CameraSelectorFilter {
    /**
     * Order matters here, because findFirstSupportedSize receives 1920x1080 before 1280x720. A
     * match on either size keeps the config acceptable.
     */
    internal val targetSizes = listOf(Size(1920, 1080), Size(1280, 720))
    /**
     * This ratio is used only when no target size fits preview or analysis. Capture size never
     * falls back to it.
     */
    internal val targetAspectRatio = Rational(16, 9)
    internal val targetCameraFacingDirection = CameraCharacteristics.LENS_FACING_BACK

    override fun filterCameras(cameraInfoList: List<Camera2CameraInfo>): List<Camera2CameraInfo> {
        val sufficientCameras = cameraInfoList.filter { isCameraSufficient(it, focusRequired = true, forceSupportedSizes = true) }

        // ifEmpty runs the relaxed pass only when the strict pass found nothing. So any camera
        // meeting the strict rules always shuts out cameras that only pass the relaxed ones.
        return sufficientCameras.ifEmpty {
            cameraInfoList.filter { isCameraSufficient(it, focusRequired = false, forceSupportedSizes = false) }
        }
    }

    override fun getCameraInfo(cameraInfo: Camera2CameraInfo): MiSnapCameraInfo? {
        val adapter = Camera2InfoAdapter(cameraInfo)
        // Front or external lenses return null, so this filter never describes a camera facing the
        // wrong way.
        if (adapter.getLensFacingDirection() != targetCameraFacingDirection) {
            return null
        }
        // Any one of the three autofocus modes is enough. A camera offering none of them gives
        // false.
        val allowAutoFocus = CameraSizeUtil.createFocusModeSupport(adapter.getSupportedFocusModes())
                                           .run { supportsFocusMode(FocusMode.AUTO_FOCUS)
                                                  || supportsFocusMode(FocusMode.CONTINUOUS_PICTURE_FOCUS)
                                                  || supportsFocusMode(FocusMode.CONTINUOUS_VIDEO_FOCUS) }
        val supportsTorch = adapter.hasFlash()

        val previewSize = CameraSizeUtil.findFirstSupportedSize(adapter.getPreviewImageOutputSizes(), targetSizes)
        val analysisSize = CameraSizeUtil.findFirstSupportedSize(adapter.getAnalyzerImageOutputSizes(), targetSizes)
        val captureSize = CameraSizeUtil.findFirstSupportedSize(adapter.getCaptureImageOutputSizes(), targetSizes)

        // First attempt to hit a list of acceptable sizes (e.g. 1080 and 720) and use direct
        // matches if available, falling back to aspect ratio matching if not.
        var isAcceptableConfig = true
        // A miss here sets isAcceptableConfig to false even when findBestSize then finds a size.
        // For example, preview outputs lacking both 1920x1080 and 1280x720 end up non-acceptable,
        // whatever size they resolve to.
        val resolvedPreviewSize = when (previewSize) {
            null -> {
                isAcceptableConfig = false
                CameraSizeUtil.findBestSize(adapter.getPreviewImageOutputSizes(), targetAspectRatio)
            }
            else -> previewSize
        }
        val resolvedAnalysisSize = when (analysisSize) {
            null -> {
                isAcceptableConfig = false
                CameraSizeUtil.findBestSize(adapter.getAnalyzerImageOutputSizes(), targetAspectRatio)
            }
            else -> analysisSize
        }
        // Capture has no aspect-ratio fallback. If neither target size is offered, captureSize is
        // null and the method returns null.
        val resolvedCaptureSize = captureSize

        return if (resolvedPreviewSize != null && resolvedAnalysisSize != null
                                               && resolvedCaptureSize != null) {
            // The first flag needs exact preview and analysis matches and also autofocus. A camera
            // offering 1920x1080 everywhere but no autofocus mode still reports false here, while
            // allowAutoFocus is passed on separately.
            MiSnapCameraInfo(isAcceptableConfig && allowAutoFocus,
                             allowAutoFocus,
                             supportsTorch,
                             resolvedPreviewSize,
                             resolvedAnalysisSize,
                             resolvedCaptureSize)
        } else {
            null
        }
    }

    internal fun isCameraSufficient(cameraInfo: Camera2CameraInfo,
                                    focusRequired: Boolean,
                                    forceSupportedSizes: Boolean): Boolean {
        val adapter = Camera2InfoAdapter(cameraInfo)
        val supportsFocus = CameraSizeUtil.createFocusModeSupport(adapter.getSupportedFocusModes())
                                            .run { supportsFocusMode(FocusMode.AUTO_FOCUS)
                                                   || supportsFocusMode(FocusMode.CONTINUOUS_PICTURE_FOCUS)
                                                   || supportsFocusMode(FocusMode.CONTINUOUS_VIDEO_FOCUS) }
        val isDirectionCorrect = adapter.getLensFacingDirection() == targetCameraFacingDirection
        // This is the same as !focusRequired || supportsFocus, so it is always true in the relaxed
        // pass.
        val hasSufficientFocusSupport = !(focusRequired && !supportsFocus)
        val doesSupportRequestedPreviewSize = if (forceSupportedSizes)
            targetSizes.any { CameraSizeUtil.containsSize(adapter.getPreviewImageOutputSizes(), it) }
        else
            CameraSizeUtil.findBestSize(adapter.getPreviewImageOutputSizes(), targetAspectRatio) != null
        val doesSupportRequestedAnalysisSize = if (forceSupportedSizes)
            targetSizes.any { CameraSizeUtil.containsSize(adapter.getAnalyzerImageOutputSizes(), it) }
        else
            CameraSizeUtil.findBestSize(adapter.getAnalyzerImageOutputSizes(), targetAspectRatio) != null
        // This ignores forceSupportedSizes, so even the relaxed pass rejects a camera whose
        // capture outputs contain neither target size.
        val doesSupportRequestedCaptureSize = targetSizes.any { CameraSizeUtil.containsSize(adapter.getCaptureImageOutputSizes(), it) }

        return isDirectionCorrect && hasSufficientFocusSupport && doesSupportRequestedPreviewSize && doesSupportRequestedCaptureSize && doesSupportRequestedAnalysisSize
    }
}
