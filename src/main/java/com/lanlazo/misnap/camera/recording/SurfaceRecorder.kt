/*
 * Routes camera frames from a GL texture to an on-screen view and to a video encoder surface.
 * Binding a SurfaceView or TextureView supplies a display surface, either at once or later through
 * SurfaceCallbacks. setupSurfaces then builds one EglCore holding a preview surface and a record
 * surface over the VideoWriter input, plus a FrameRenderer whose texture backs the SurfaceTexture
 * published through surfaceLiveData. Each frame-available event queues renderFrame, which draws to
 * the preview and, while recording, to the record surface too. All EGL work, settings changes,
 * starts, stops and releases go through one single-thread executor, so they run in the order they
 * were submitted.
 */
package com.lanlazo.misnap.camera.recording

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanlazo.misnap.camera.recording.egl.EglContextProvider
import com.lanlazo.misnap.camera.recording.egl.EglCore
import com.lanlazo.misnap.camera.recording.egl.EglWindowSurface
import com.lanlazo.misnap.camera.recording.render.FrameRenderer
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.OrientationUtil
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class SurfaceRecorder(
    private var videoSettings: MiSnapSettings.Camera.VideoRecord,
    private var outputPath: String
) {

    /**
     * Reads the flag that only executor tasks change, so right after startRecording or
     * stopRecording it can still show the old state.
     */
    val isRecording: Boolean get() = recording
    private val mutableSurfaceLiveData = MutableLiveData<SurfaceTexture>()
    val surfaceLiveData: LiveData<SurfaceTexture> get() = mutableSurfaceLiveData

    private var previewSurface: EglWindowSurface? = null
    private var recordSurface: EglWindowSurface? = null
    private var eglCore: EglCore? = null

    /**
     * Replaced by rolloverSegment and applySettings; recordSurface wraps this writer's
     * inputSurface, so it is rebuilt each time the writer changes.
     */
    private var videoWriter = VideoWriter(videoSettings, outputPath)
    /**
     * A single thread keeps every GL call on the thread where the EGL surfaces are made current.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val surfaceCallback = SurfaceCallbacks()

    /**
     * One object serves as the SurfaceHolder callback, the TextureView listener and the frame
     * listener of cameraTexture.
     */
    private inner class SurfaceCallbacks : SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        SurfaceTexture.OnFrameAvailableListener {

        override fun surfaceCreated(holder: SurfaceHolder) {
            attachSurface(holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            unbindView()
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            attachSurface(surface)
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            unbindView()
            // Returning true lets the TextureView release its SurfaceTexture after this returns.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

        override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
            // Frames can arrive on any thread, so rendering is handed to the executor; the bound
            // check drops frames queued after unbindView.
            executor.submit {
                if (bound) {
                    renderFrame()
                }
            }
        }
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayChanged(displayId: Int) {
            // The context is held weakly, so once it has been collected, display changes no longer
            // update the rotation.
            contextRef?.get()?.also {
                rotationDegrees = OrientationUtil.getDegreeRotationFromNaturalOrientation(it)
            }
        }

        override fun onDisplayRemoved(displayId: Int) = Unit
    }

    private var frameRenderer: FrameRenderer? = null
    private var cameraTexture: SurfaceTexture? = null
    private var contextRef: WeakReference<Context>? = null

    /**
     * Degrees from the natural orientation, passed to every drawFrame for both preview and
     * recording.
     */
    private var rotationDegrees = 0f

    @Volatile
    private var recording = false

    @Volatile
    private var bound = false

    /**
     * A 4x4 matrix refilled by getTransformMatrix on each frame and reused instead of being
     * allocated per frame.
     */
    private val transformMatrix = FloatArray(16)

    private fun rolloverSegment(recorder: SurfaceRecorder) {
        recorder.apply {
            // A new writer is made only when the previous stream has finished, for example after
            // stopRecording. Otherwise recording resumes on the current writer. When unbound, only
            // the flag is set.
            if (bound && videoWriter.hasStreamFinished()) {
                videoWriter = VideoWriter(videoSettings, outputPath)
                recordSurface?.release()
                eglCore?.also { recordSurface = EglWindowSurface(it, videoWriter.inputSurface) }
            }
            recording = true
        }
    }

    private fun applySettings(recorder: SurfaceRecorder, videoSettings: MiSnapSettings.Camera.VideoRecord, outputPath: String) {
        recorder.apply {
            // The running recording is finalized with writeVideo(true) before the writer is
            // replaced, so it is not left open.
            if (isRecording) {
                recording = false
                videoWriter.writeVideo(true)
            }
            videoWriter = VideoWriter(videoSettings, outputPath)
            recordSurface?.release()
            // With no eglCore yet, setupSurfaces later builds the record surface over this new
            // writer.
            eglCore?.also { recordSurface = EglWindowSurface(it, videoWriter.inputSurface) }
        }
    }

    private fun stopWriting(recorder: SurfaceRecorder, writeFinishedCallback: () -> Unit) {
        try {
            recorder.apply {
                if (isRecording) {
                    recording = false
                    videoWriter.writeVideo(true)
                }
            }
        } finally {
            // Runs on the executor thread even when writeVideo throws, so a caller waiting on it
            // is always called back.
            writeFinishedCallback.invoke()
        }
    }

    private fun attachSurface(anySurface: Any?) {
        executor.submit {
            // anySurface is either a Surface from a SurfaceHolder or a SurfaceTexture from a
            // TextureView.
            setupSurfaces(anySurface, this, surfaceCallback)
        }
    }

    // Builds the EGL surfaces for preview and recording and the camera texture feeding them
    private fun setupSurfaces(anySurface: Any?, recorder: SurfaceRecorder, surfaceCallback: SurfaceCallbacks) {
        // A null surface skips setup, but any existing cameraTexture is still posted again below.
        if (null != anySurface) {
            val eglCore = EglCore(EglContextProvider.currentContext())
            recorder.previewSurface = when (anySurface) {
                is Surface -> EglWindowSurface(eglCore, anySurface)
                is SurfaceTexture -> EglWindowSurface(eglCore, anySurface)
                else -> throw RuntimeException("Invalid surface: $anySurface")
            }
            // The record surface uses the same EglCore as the preview, so one FrameRenderer
            // texture can draw to both.
            recorder.recordSurface = EglWindowSurface(eglCore, recorder.videoWriter.inputSurface)
            recorder.eglCore = eglCore
            // The preview is made current before FrameRenderer is built, so its GL texture is
            // created in this context.
            recorder.previewSurface?.makeCurrent()

            val cameraRenderer = FrameRenderer()
            // The camera writes into this SurfaceTexture, and its frames land on the renderer's GL
            // texture.
            recorder.cameraTexture = SurfaceTexture(cameraRenderer.textureId())
            recorder.frameRenderer = cameraRenderer
            recorder.cameraTexture?.setOnFrameAvailableListener(surfaceCallback)
        }
        // postValue hands the texture to observers on the main thread, so they can connect the
        // camera to it.
        recorder.cameraTexture?.also { recorder.mutableSurfaceLiveData.postValue(it) }
    }

    /**
     * The fields are cleared once released, so surfaceDestroyed and onSurfaceTextureDestroyed
     * followed by a later unbindView release only once, and a later resetSettings builds nothing
     * on the released core.
     */
    private fun releaseSurfaces(recorder: SurfaceRecorder) {
        // can get double release due to on Destroy
        if (recorder.eglCore != null) {
            recorder.eglCore?.makeNothingCurrent()
            recorder.previewSurface?.release()
            recorder.recordSurface?.release()
            recorder.eglCore?.release()
            recorder.cameraTexture?.release()
            recorder.previewSurface = null
            recorder.recordSurface = null
            recorder.eglCore = null
            recorder.cameraTexture = null
        }
    }

    private fun renderFrame() {
        // The preview context is current here, and the texture was created in it, so
        // updateTexImage and the preview draw use it.
        cameraTexture?.updateTexImage()
        cameraTexture?.getTransformMatrix(transformMatrix)

        previewSurface?.also {
            frameRenderer?.drawFrame(transformMatrix, it.surfaceWidth(), it.surfaceHeight(), rotationDegrees)
            it.swapBuffers()
        }

        // While recording, the same texture is drawn a second time into the encoder surface,
        // stamped with the current nanoTime.
        if (recording) {
            val timestamp = System.nanoTime()
            if (timestamp == 0L) {
                return
            }

            recordSurface?.apply {
                makeCurrent()
                frameRenderer?.drawFrame(transformMatrix, surfaceWidth(), surfaceHeight(), rotationDegrees)
                setPresentationTime(timestamp)
                swapBuffers()
            }

            // The preview is made current again so the next frame's updateTexImage and preview
            // draw target it.
            previewSurface?.makeCurrent()
            // Passes false after each recorded frame; stopWriting and applySettings pass true when
            // the recording ends.
            videoWriter.writeVideo(false)
        }
    }

    fun bindSurfaceView(surfaceView: SurfaceView) {
        // A second bind is ignored until unbindView clears bound.
        if (bound) return

        bound = true
        contextRef = WeakReference(surfaceView.context)

        rotationDegrees = OrientationUtil.getDegreeRotationFromNaturalOrientation(surfaceView.context)
        (surfaceView.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .registerDisplayListener(displayListener, Handler(Looper.myLooper() ?: Looper.getMainLooper()))
        val surface = surfaceView.holder.surface

        // A surface that is already valid is attached now; otherwise setup waits for
        // surfaceCreated.
        if (surface != null && surface.isValid) {
            attachSurface(surface)
        } else {
            surfaceView.holder.addCallback(surfaceCallback)
        }
    }

    fun bindTextureView(textureView: TextureView) {
        if (bound) return

        bound = true
        contextRef = WeakReference(textureView.context)

        rotationDegrees = OrientationUtil.getDegreeRotationFromNaturalOrientation(textureView.context)
        (textureView.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .registerDisplayListener(displayListener, Handler(Looper.myLooper() ?: Looper.getMainLooper()))

        val surface = textureView.surfaceTexture
        // A TextureView has no SurfaceTexture until it is available, so setup then waits for
        // onSurfaceTextureAvailable.
        if (surface != null) {
            attachSurface(surface)
        } else {
            textureView.surfaceTextureListener = surfaceCallback
        }
    }

    fun resetSettings(videoSettings: MiSnapSettings.Camera.VideoRecord, outputPath: String) {
        // The fields change at once so a later rolloverSegment uses them; the writer itself is
        // swapped on the executor.
        this.videoSettings = videoSettings
        this.outputPath = outputPath
        executor.submit {
            applySettings(this, videoSettings, outputPath)
        }
    }

    fun startRecording() {
        // Only queued: recording becomes true on the executor, after any earlier queued setup or
        // stop.
        executor.submit {
            rolloverSegment(this)
        }
    }

    /**
     * Lets Java callers omit the callback.
     */
    @JvmOverloads
    fun stopRecording(writeFinishedCallback: () -> Unit = {}) {
        executor.submit {
            stopWriting(this, writeFinishedCallback)
        }
    }

    fun unbindView() {
        // Recording is stopped before release is queued. Both go to the same executor, so the
        // video is finalized before its surfaces are freed, and before the surfaces of a bind
        // that follows at once are set up.
        stopRecording()
        (contextRef?.get()?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.unregisterDisplayListener(displayListener)

        // Cleared on the calling thread at once, so frame tasks already queued skip renderFrame
        // before the release runs.
        bound = false
        executor.submit {
            releaseSurfaces(this)
        }
    }
}
