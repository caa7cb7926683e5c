package com.lanlazo.misnap.camera

import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Camera.Profile

/**
 * Camera settings with their defaults filled in where the host left them null.
 */
object CameraSettings {

    /**
     * The camera and sizes to look for unless the host chose: faces on the front camera, documents
     * and barcodes on the back camera.
     */
    @JvmStatic
    @JvmOverloads
    fun requireProfile(camera: MiSnapSettings.Camera, useCase: MiSnapSettings.UseCase? = null): Profile = camera.profile
        ?: if (useCase == MiSnapSettings.UseCase.FACE) Profile.FACE_FRONT_CAMERA else Profile.DOCUMENT_BACK_CAMERA

    /**
     * Whether the session is recorded to a video; off unless the host asks for it.
     */
    @JvmStatic
    fun shouldRecordSession(videoRecord: MiSnapSettings.Camera.VideoRecord): Boolean = videoRecord.recordSession ?: false
}
