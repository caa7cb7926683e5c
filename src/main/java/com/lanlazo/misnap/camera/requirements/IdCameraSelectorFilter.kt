package com.lanlazo.misnap.camera.requirements

import androidx.camera.camera2.interop.Camera2CameraInfo
import com.lanlazo.misnap.core.MiSnapCameraInfo

/**
 * CameraSelectorFilter that selects the camera with the given id and reports the given camera info.
 */
class IdCameraSelectorFilter(
        private val cameraId: String,
        private val cameraInfo: MiSnapCameraInfo?
) : CameraSelectorFilter {
    override fun filterCameras(cameraInfoList: List<Camera2CameraInfo>): List<Camera2CameraInfo> {
        // Matches by id only; lens direction and sizes are not checked, and an unknown id gives an
        // empty list.
        return cameraInfoList.filter { it.cameraId == cameraId }
    }

    override fun getCameraInfo(cameraInfo: Camera2CameraInfo): MiSnapCameraInfo? {
        // Returns the info given to the constructor whichever camera is passed, including null.
        return this.cameraInfo
    }
}
