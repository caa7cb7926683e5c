/*
 * Tests FrameLoader's frame injection, where image files named in the settings stand in for a
 * camera. CameraUtil.findSupportedCamera, probed through a resumed lifecycle owner, reports camera
 * info sized from the first image. It fails with Execution when an image is missing or unreadable,
 * and with CameraNotFound when the list is empty. Once opened, the loader sends each image in list
 * order and then starts over. Each arrives as a JPEG frame with the configured rotation. The next
 * frame is held until the listener closes the current one, and release() stops delivery.
 */
package com.lanlazo.misnap.camera.frameproducers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.lanlazo.misnap.camera.awaitMain
import com.lanlazo.misnap.camera.requirements.BackCameraSelectorFilter
import com.lanlazo.misnap.camera.util.CameraUtil
import com.lanlazo.misnap.camera.util.CameraUtil.CameraSupportResult
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapCameraInfo
import com.lanlazo.misnap.core.MiSnapSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameLoaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The owner is kept RESUMED so any work bound to its lifecycle can run.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /** A one-colour image written to [file] in [format]. */
    private fun image(file: File, width: Int, height: Int, color: Int, format: Bitmap.CompressFormat): String {
        // Quality 100 keeps the single colour close to exact after compression.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file.path
    }

    /**
     * The 90 given here is the rotation the injected frames later carry.
     */
    private fun injection(vararg paths: String) =
        MiSnapSettings.Camera(advanced = MiSnapSettings.Camera.Advanced(MiSnapSettings.Camera.FrameInjection(paths.toList(), 90)))

    /**
     * The callback arrives through the main looper, so awaitMain waits for it; single() fails if
     * it was called more than once.
     */
    private fun probe(camera: MiSnapSettings.Camera): CameraSupportResult {
        val results = mutableListOf<CameraSupportResult>()
        CameraUtil.findSupportedCamera(context, owner, camera) { results += it }
        awaitMain { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun injectedImagesAreTheCameraAndItsFrames() {
        // a JPEG named relative to the app's files folder, and a PNG by its full path
        image(File(context.filesDir, "red.jpg"), 64, 48, Color.RED, Bitmap.CompressFormat.JPEG)
        val png = image(File(context.cacheDir, "blue.png"), 32, 32, Color.BLUE, Bitmap.CompressFormat.PNG)
        val camera = injection("red.jpg", png)

        // All three sizes come from the first image, 64x48, even though the second image is 32x32.
        val size = Size(64, 48)
        assertEquals(MiSnapCameraInfo(true, true, false, size, size, size),
            (probe(camera) as CameraSupportResult.Success).cameraInfo)

        val frames = Collections.synchronizedList(mutableListOf<Frame>())
        val loader = FrameLoader(context, camera.advanced.frameInjection!!)
        // Closing each frame right away lets the loader move on to the next one.
        loader.frameListener = { frames += it; it.close() }
        loader.openCameraInstance(BackCameraSelectorFilter())
        // Three frames means the list of two images has wrapped back to the first.
        awaitMain { frames.size >= 3 }
        loader.release()

        // in order, then again, each a JPEG turned as the settings say
        assertEquals(listOf(size, Size(32, 32), size), frames.take(3).map { it.imageSize })
        for (frame in frames.take(3)) {
            assertEquals(ImageFormat.JPEG, frame.imageFormat)
            assertEquals(90, frame.rotationDegrees)
            // Read as a big-endian short, the first two bytes must be the JPEG start marker
            // 0xFFD8.
            assertEquals(0xFFD8.toShort(), ByteBuffer.wrap(frame.imageBytes).short)
        }
    }

    @Test
    fun frameIsHeldUntilClosed() {
        val path = image(File(context.cacheDir, "gray.jpg"), 16, 16, Color.GRAY, Bitmap.CompressFormat.JPEG)
        val frames = Collections.synchronizedList(mutableListOf<Frame>())
        val loader = FrameLoader(context, MiSnapSettings.Camera.FrameInjection(listOf(path)))
        loader.frameListener = { frames += it }
        loader.openCameraInstance(BackCameraSelectorFilter())
        awaitMain { frames.isNotEmpty() }
        // After 300 ms still only one frame has arrived, because the first frame is never closed.
        Thread.sleep(300)
        assertEquals(1, frames.size)
        frames[0].close()
        // Closing the held frame is what releases the second one.
        awaitMain { frames.size == 2 }
        loader.release()
        // After release() no further frame is added.
        assertEquals(2, frames.size)
    }

    @Test
    fun unreadableOrNoImagesFailTheProbe() {
        // A missing file and a text file named .jpg both fail with Execution, while an empty path
        // list gives CameraNotFound; assertSame works because the results are single instances.
        assertSame(CameraSupportResult.Error.Execution, probe(injection(File(context.cacheDir, "missing.jpg").path)))
        File(context.cacheDir, "text.jpg").writeText("not an image")
        assertSame(CameraSupportResult.Error.Execution, probe(injection(File(context.cacheDir, "text.jpg").path)))
        assertSame(CameraSupportResult.Error.CameraNotFound, probe(injection()))
    }
}
