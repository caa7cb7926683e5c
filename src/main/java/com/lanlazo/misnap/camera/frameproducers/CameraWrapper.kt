/*
 * Produces camera frames through CameraX. openCameraInstance checks that a camera exists, then
 * waits on the main executor for the process camera provider. bindCamera picks a camera, builds a
 * preview and an image analysis at the filter's sizes, and binds both to the lifecycle owner. The
 * outcome is posted to frameProducerEvents as a single event. Analysed images reach frameListener
 * on a single-thread executor, or are closed when no listener is set. release stops delivery,
 * unbinds and shuts down the executor; a provider that arrives after release is ignored.
 */
package com.lanlazo.misnap.camera.frameproducers

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanlazo.misnap.camera.requirements.CameraSelectorFilter
import com.lanlazo.misnap.camera.util.CameraSizeUtil
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapCameraInfo
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Frames from the device's camera through CameraX: the first camera that the selector filter
 * keeps and describes is bound to the lifecycle owner with a preview and an image analysis at the
 * sizes the filter chose; each analysed image goes to the frame listener.
 */
class CameraWrapper(private val context: Context, private val lifecycleOwner: LifecycleOwner) : FrameProducer {
    private val interopHelper = CameraXInteropHelper()
    private val mutableEvents = MutableLiveData<FrameProducer.Event>()
    override val frameProducerEvents: LiveData<FrameProducer.Event> get() = mutableEvents
    /**
     * Read on the analysis thread in deliver while other threads set it, including release.
     */
    @Volatile
    override var frameListener: ((Frame) -> Unit)? = null

    /**
     * A single thread, so images reach the listener one at a time and in order.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    /**
     * Written in release and read in the provider callback, which runs on the main executor.
     */
    private var released = false

    /** The bound camera, for its torch; null until the camera is initialized. */
    var camera: Camera? = null
        private set

    /**
     * Where the preview is drawn, for example the camera view's surface; applied to a bound
     * preview at once.
     */
    var previewSurfaceProvider: Preview.SurfaceProvider? = null
        set(value) {
            field = value
            // A preview that is already bound takes the new provider at once; otherwise bindCamera
            // applies the stored value when it builds the preview.
            preview?.surfaceProvider = value
        }

    override fun openCameraInstance(cameraSelectorFilter: CameraSelectorFilter) {
        // Without any camera, InsufficientCamera is posted and the provider is never requested.
        if (!CameraSizeUtil.hasCamera(context)) {
            mutableEvents.postValue(FrameProducer.Event.InitializationError.InsufficientCamera)
            return
        }
        val providerFuture = interopHelper.getProcessCameraProvider(context)
        providerFuture.addListener({
            val provider = try {
                providerFuture.get()
            } catch (e: ExecutionException) {
                mutableEvents.postValue(FrameProducer.Event.InitializationError.CameraNotAvailable)
                return@addListener
            }
            // If release ran while the provider was loading, the provider is not kept, nothing is
            // bound and no event is posted.
            if (!released) {
                cameraProvider = provider
                mutableEvents.postValue(bindCamera(provider, cameraSelectorFilter))
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun bindCamera(provider: ProcessCameraProvider, cameraSelectorFilter: CameraSelectorFilter): FrameProducer.Event {
        // The filter narrows the cameras, then the first candidate that getCameraInfo describes
        // wins. If the first is rejected and the second is described, the second is bound; if none
        // is described, the result is InsufficientCamera.
        val candidates = cameraSelectorFilter.filterCameras(provider.availableCameraInfos.map { interopHelper.toCamera2Info(it) })
        val (camera, cameraInfo) = candidates.firstNotNullOfOrNull { camera ->
            cameraSelectorFilter.getCameraInfo(camera)?.let { camera to it }
        } ?: return FrameProducer.Event.InitializationError.InsufficientCamera

        // Rotation comes from the default display, or ROTATION_0 when that display is missing.
        val settings = CameraInternalSettings(cameraInfo, displayRotation())
        // Keeps only the camera whose Camera2 id matches the chosen one, so CameraX binds exactly
        // that camera.
        val selector = CameraSelector.Builder()
            .addCameraFilter { infos -> infos.filter { interopHelper.toCamera2Info(it).cameraId == camera.cameraId } }
            .build()
        val preview = Preview.Builder()
            .setResolutionSelector(resolutionSelector(settings.previewSize))
            .setTargetRotation(settings.rotation)
            .build()
            .also { it.surfaceProvider = previewSurfaceProvider }
        // STRATEGY_KEEP_ONLY_LATEST drops older images while the listener is busy, so analysis
        // always gets the newest one.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(resolutionSelector(settings.imageAnalysisSize))
            .setTargetRotation(settings.rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { it.setAnalyzer(analysisExecutor) { image -> deliver(image.toFrame()) } }
        return try {
            // Earlier use cases are unbound first, so opening again replaces the binding instead
            // of adding to it.
            provider.unbindAll()
            // camera and preview are stored only when binding succeeds; a RuntimeException becomes
            // an Execution error event.
            this.camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
            this.preview = preview
            FrameProducer.Event.CameraInitialized(cameraInfo)
        } catch (e: RuntimeException) {
            FrameProducer.Event.InitializationError.Execution(e)
        }
    }

    /**
     * With no listener the frame is closed here to free its image; with a listener, the frame is
     * not closed here.
     */
    private fun deliver(frame: Frame) = frameListener?.invoke(frame) ?: frame.close()

    /**
     * Requests the given size and falls back to the closest larger size, then the closest smaller,
     * when that size is not offered.
     */
    private fun resolutionSelector(size: Size) = ResolutionSelector.Builder()
        .setResolutionStrategy(ResolutionStrategy(size, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
        .build()

    private fun displayRotation(): Int =
        (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0

    /**
     * Unbinds the camera; call on the main thread. The producer is not opened again.
     */
    override fun release() {
        // Set first so a provider callback still pending does nothing.
        released = true
        // Cleared before unbinding, so images still being analysed are closed by deliver instead
        // of reaching the listener.
        frameListener = null
        cameraProvider?.unbindAll()
        camera = null
        preview = null
        // The executor is shut down and released stays true, so opening the producer later never
        // binds again.
        analysisExecutor.shutdown()
    }
}
