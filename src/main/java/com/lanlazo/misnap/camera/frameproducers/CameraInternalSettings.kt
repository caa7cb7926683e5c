/*
 * Holds the sizes chosen for preview, image analysis and still pictures, plus a rotation; the
 * secondary constructor copies the three sizes from a MiSnapCameraInfo's supported values.
 */
package com.lanlazo.misnap.camera.frameproducers

import android.util.Size
import com.lanlazo.misnap.core.MiSnapCameraInfo

data class CameraInternalSettings(
    val previewSize: Size,
    val imageAnalysisSize: Size,
    val pictureSize: Size,
    val rotation: Int,
) {
    constructor(
        cameraInfo: MiSnapCameraInfo,
        rotation: Int,
    ) : this(
        previewSize = cameraInfo.supportedPreviewSize,
        imageAnalysisSize = cameraInfo.supportedImageAnalysisSize,
        pictureSize = cameraInfo.supportedPictureSize,
        rotation = rotation
    )
}
