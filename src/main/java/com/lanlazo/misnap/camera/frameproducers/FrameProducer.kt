package com.lanlazo.misnap.camera.frameproducers

import androidx.lifecycle.LiveData
import com.lanlazo.misnap.camera.requirements.CameraSelectorFilter
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapCameraInfo

/**
 * A source of frames: a camera, or images standing in for one. Opening reports one event on
 * [frameProducerEvents]; frames then go to [frameListener], which closes each one when done (a
 * producer with no listener closes them itself).
 */
interface FrameProducer {
    val frameProducerEvents: LiveData<Event>
    var frameListener: ((Frame) -> Unit)?

    fun openCameraInstance(cameraSelectorFilter: CameraSelectorFilter)

    fun release()

    sealed class Event {
        class CameraInitialized(val cameraInfo: MiSnapCameraInfo) : Event()

        sealed class InitializationError : Event() {
            /** No camera meets the selector filter's needs. */
            object InsufficientCamera : InitializationError()

            /** The camera service could not be started or reached. */
            object CameraNotAvailable : InitializationError()

            /** Opening failed for another reason, given as [cause]. */
            class Execution(val cause: Throwable) : InitializationError()
        }
    }
}
