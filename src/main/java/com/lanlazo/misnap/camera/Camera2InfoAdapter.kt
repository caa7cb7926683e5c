package com.lanlazo.misnap.camera

import android.graphics.ImageFormat
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import com.lanlazo.misnap.camera.util.CameraSizeUtil

/**
 * What the camera selector filters read from one camera: its lens facing, autofocus modes, torch
 * and the output sizes of each stream (preview on a SurfaceTexture, analysis in YUV_420_888,
 * capture in JPEG).
 */
class Camera2InfoAdapter(private val cameraInfo: Camera2CameraInfo) {
    fun getLensFacingDirection(): Int = CameraSizeUtil.getLensFacing(cameraInfo)

    fun getSupportedFocusModes(): List<Int> = CameraSizeUtil.getAfModes(cameraInfo)

    fun hasFlash(): Boolean = CameraSizeUtil.hasFlash(cameraInfo)

    fun getPreviewImageOutputSizes(): List<Size> = CameraSizeUtil.getSurfaceOutputSizes(cameraInfo)

    fun getAnalyzerImageOutputSizes(): List<Size> = CameraSizeUtil.getOutputSizes(cameraInfo, ImageFormat.YUV_420_888)

    fun getCaptureImageOutputSizes(): List<Size> = CameraSizeUtil.getOutputSizes(cameraInfo, ImageFormat.JPEG)
}
