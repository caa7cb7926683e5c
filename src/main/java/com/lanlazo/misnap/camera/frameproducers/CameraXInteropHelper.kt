/*
 * Groups static CameraX and Camera2 lookups behind instance methods: converting CameraControl and
 * CameraInfo to their Camera2 interop forms, getting the process camera provider and fetching the
 * system CameraManager. Every method delegates directly, and the helper keeps no state.
 */
package com.lanlazo.misnap.camera.frameproducers

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

/**
 * Camera2 interop is experimental, so code using this helper must opt in too.
 */
@ExperimentalCamera2Interop
internal class CameraXInteropHelper {
    fun toCamera2Control(cameraControl: CameraControl): Camera2CameraControl =
        Camera2CameraControl.from(cameraControl)

    fun toCamera2Info(cameraInfo: CameraInfo): Camera2CameraInfo =
        Camera2CameraInfo.from(cameraInfo)

    /**
     * The provider arrives asynchronously; callers wait on the future before using it.
     */
    fun getProcessCameraProvider(context: Context): ListenableFuture<ProcessCameraProvider> =
        ProcessCameraProvider.getInstance(context)

    fun getCameraManager(context: Context): CameraManager =
        context.getSystemService(CameraManager::class.java)
}
