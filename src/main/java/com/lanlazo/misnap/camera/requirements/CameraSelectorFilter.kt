/*
 * Contract for camera choice: narrow a candidate list, then describe one chosen camera or return
 * null.
 */
package com.lanlazo.misnap.camera.requirements

import androidx.camera.camera2.interop.Camera2CameraInfo
import com.lanlazo.misnap.core.MiSnapCameraInfo

interface CameraSelectorFilter {
    fun filterCameras(cameraInfoList: List<Camera2CameraInfo>): List<Camera2CameraInfo>
    fun getCameraInfo(cameraInfo: Camera2CameraInfo): MiSnapCameraInfo?
}
