package com.lanlazo.misnap.workflow.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.TorchState
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.lanlazo.misnap.camera.CameraSettings
import com.lanlazo.misnap.camera.frameproducers.CameraWrapper
import com.lanlazo.misnap.camera.frameproducers.FrameProducer
import com.lanlazo.misnap.camera.recording.SurfaceRecorder
import com.lanlazo.misnap.camera.util.CameraUtil
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapSettings
import java.io.File

/**
 * The camera of an analysis screen: opens the frame producer that the camera settings ask for,
 * shows the camera's preview, records the session on request and switches the torch.
 */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Added in the constructor, so its SurfaceTexture can become available before or after start
     * is called.
     */
    private val textureView = TextureView(context).also { addView(it) }
    private lateinit var owner: LifecycleOwner
    private lateinit var settings: MiSnapSettings.Camera
    private var producer: FrameProducer? = null
    private var recorder: SurfaceRecorder? = null
    /**
     * The camera's latest surface request, kept until a texture exists to serve it. A new request
     * and a new texture both call offerPreview.
     */
    private var pendingRequest: SurfaceRequest? = null
    private val torchLiveData = MediatorLiveData<Boolean>()

    /** Whether the torch is on, each time the camera reports it. */
    val torchEvents: LiveData<Boolean> get() = torchLiveData

    init {
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The texture and the camera's request can arrive in either order. Whichever comes
            // second completes the hand-over.
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = offerPreview()
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
    }

    /**
     * Opens the frame producer for [settings] and [useCase] until [owner] is destroyed; its frames
     * go to [frameListener], and [onError] is told when no camera opens.
     */
    fun start(owner: LifecycleOwner, settings: MiSnapSettings.Camera, useCase: MiSnapSettings.UseCase?,
              frameListener: ((Frame) -> Unit)?, onError: () -> Unit) {
        this.owner = owner
        this.settings = settings
        val producer = CameraUtil.createFrameProducer(context, owner, settings)
        this.producer = producer
        producer.frameListener = frameListener
        (producer as? CameraWrapper)?.previewSurfaceProvider = Preview.SurfaceProvider {
            pendingRequest = it
            offerPreview()
        }
        // An InitializationError tells onError. The torch is followed once the producer's camera
        // reports its torch state.
        producer.frameProducerEvents.observe(owner) { event ->
            if (event is FrameProducer.Event.InitializationError) onError()
            (producer as? CameraWrapper)?.camera?.cameraInfo?.torchState?.let { state ->
                torchLiveData.addSource(state) { torchLiveData.value = it == TorchState.ON }
            }
        }
        // Releases the producer that this call opened, through the local value, and detaches the
        // recorder.
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                producer.release()
                recorder?.unbindView()
            }
        })
        // Opened last, so the frame listener, preview provider, event observer and destroy hook
        // are in place before the first frame or event.
        producer.openCameraInstance(CameraUtil.getCameraSelectorFilter(CameraSettings.requireProfile(settings, useCase)))
    }

    /** Hands the preview the recorder's texture while recording, else the view's own. */
    private fun offerPreview() {
        val request = pendingRequest ?: return
        // While recording, the preview goes to the recorder's surface. If that surface isn't ready
        // yet, the request is kept, and the recorder's surface observer offers it again.
        val texture = (if (recorder != null) recorder?.surfaceLiveData?.value else textureView.surfaceTexture) ?: return
        // Cleared only once a texture is found, so each request is provided exactly once.
        pendingRequest = null
        // Sizes the buffer to the camera's requested resolution, for example 1920x1080, instead of
        // to the view's size.
        texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        val surface = Surface(texture)
        // The surface is released when the camera reports it is done with it.
        request.provideSurface(surface, ContextCompat.getMainExecutor(context)) { surface.release() }
    }

    /** Records the session to a video in the app's cache folder; call after [start]. */
    fun startRecording() {
        // One recorder per view, built on the first call. It reads settings and owner, so calling
        // this before start throws.
        val recorder = recorder ?: SurfaceRecorder(settings.videoRecord, File(context.cacheDir, VIDEO_FILE).path).also {
            recorder = it
            it.bindTextureView(textureView)
            // When the recorder's surface arrives, any waiting request is given to it.
            it.surfaceLiveData.observe(owner) { offerPreview() }
        }
        recorder.startRecording()
    }

    /** Ends the recording and hands [onVideo] its video's bytes; null when nothing is recorded. */
    fun stopRecording(onVideo: (ByteArray?) -> Unit) {
        // Without a recorder nothing was recorded, so onVideo gets null at once.
        val recorder = recorder ?: return onVideo(null)
        // The file is read only after the recorder reports it has stopped. It is null when no file
        // was written.
        recorder.stopRecording { onVideo(File(context.cacheDir, VIDEO_FILE).takeIf { it.isFile }?.readBytes()) }
    }

    /** Switches the torch; a camera without one reports it off. */
    fun setTorch(on: Boolean) {
        val camera = (producer as? CameraWrapper)?.camera
        // With no camera, or no flash unit, the torch is reported off so the switch shows off.
        if (camera != null && camera.cameraInfo.hasFlashUnit()) {
            camera.cameraControl.enableTorch(on)
        } else {
            torchLiveData.value = false
        }
    }

    private companion object {
        /**
         * The same path is handed to the recorder and read back by stopRecording.
         */
        const val VIDEO_FILE = "misnap_session.mp4"
    }
}
