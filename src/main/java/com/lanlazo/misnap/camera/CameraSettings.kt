package com.lanlazo.misnap.camera

import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Camera.Profile

/**
 * Camera settings with their defaults filled in where the host left them null.
 */
object CameraSettings {

    /**
     * The camera and sizes to look for; documents on the back camera unless the host chose.
     */
    @JvmStatic
    fun requireProfile(camera: MiSnapSettings.Camera): Profile = camera.profile ?: Profile.DOCUMENT_BACK_CAMERA

    /**
     * Whether the session is recorded to a video; off unless the host asks for it.
     */
    @JvmStatic
    fun shouldRecordSession(videoRecord: MiSnapSettings.Camera.VideoRecord): Boolean = videoRecord.recordSession ?: false
}
