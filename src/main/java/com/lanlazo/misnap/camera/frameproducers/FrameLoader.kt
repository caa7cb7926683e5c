package com.lanlazo.misnap.camera.frameproducers

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanlazo.misnap.camera.requirements.CameraSelectorFilter
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil
import com.lanlazo.misnap.core.MiSnapCameraInfo
import com.lanlazo.misnap.core.MiSnapSettings
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Frames injected from image files in place of a camera. Opening reads every image (a relative
 * path is taken in the app's files folder) and reports a camera whose sizes are the first
 * image's; the images are then handed on as JPEG frames in order, over and over, each one a frame
 * interval after the one before was closed, until release. The selector filter is not consulted:
 * no camera is used.
 */
class FrameLoader(
    private val context: Context,
    private val frameInjection: MiSnapSettings.Camera.FrameInjection
) : FrameProducer {
    private val mutableEvents = MutableLiveData<FrameProducer.Event>()
    override val frameProducerEvents: LiveData<FrameProducer.Event> get() = mutableEvents
    @Volatile
    override var frameListener: ((Frame) -> Unit)? = null

    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var images: List<Pair<Size, ByteArray>> = emptyList()

    override fun openCameraInstance(cameraSelectorFilter: CameraSelectorFilter) {
        executor.execute {
            images = try {
                frameInjection.imagePaths.map { loadJpeg(it) }
            } catch (e: IOException) {
                mutableEvents.postValue(FrameProducer.Event.InitializationError.Execution(e))
                return@execute
            }
            val size = images.firstOrNull()?.first
            if (size == null) {
                mutableEvents.postValue(FrameProducer.Event.InitializationError.InsufficientCamera)
                return@execute
            }
            mutableEvents.postValue(FrameProducer.Event.CameraInitialized(MiSnapCameraInfo(true, true, false, size, size, size)))
            deliver(0)
        }
    }

    private fun loadJpeg(path: String): Pair<Size, ByteArray> {
        val file = File(path).let { if (it.isAbsolute) it else File(context.filesDir, path) }
        val bytes = file.readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $file")
        val jpeg = if (bounds.outMimeType == "image/jpeg") bytes
                   else FrameUtil.bitmapToJpg(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), 100)
        return Size(bounds.outWidth, bounds.outHeight) to jpeg
    }

    private fun deliver(index: Int) {
        val (size, jpeg) = images[index]
        val closed = AtomicBoolean(false)
        val frame = testFrame(size, ImageFormat.JPEG, frameInjection.rotationDegrees, jpeg) {
            if (!closed.getAndSet(true)) {
                try {
                    executor.schedule({ deliver((index + 1) % images.size) }, FRAME_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                } catch (e: RejectedExecutionException) {
                    // released: no more frames
                }
            }
        }
        frameListener?.invoke(frame) ?: frame.close()
    }

    override fun release() {
        frameListener = null
        executor.shutdownNow()
    }

    private companion object {
        /** About 30 frames a second, as a camera gives them. */
        const val FRAME_INTERVAL_MILLIS = 33L
    }
}
