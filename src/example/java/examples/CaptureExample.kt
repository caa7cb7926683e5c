/*
 * Runs the capture pipeline on synthetic JPEG frames under Robolectric with native graphics.
 * First, settings for an ID front document go to the workflow view model and are read back. Next
 * the camera probe runs with frame injection of a JPEG written into filesDir, polling the main
 * looper until its callback fires. A document controller then analyses a dark frame and a bright
 * frame in turn, and a face controller analyses one bright frame. show prints every controller's
 * feedback, errors and frame results, including each result converted to a server result.
 */
package examples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.os.Looper
import android.util.Size
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.lanlazo.misnap.camera.util.CameraUtil
import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.controller.MiSnapController.FrameResult
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.workflow.fragment.MiSnapWorkflowViewModel
import com.lanlazo.misnap.workflow.util.toFinalResult
import com.lanlazo.misnap.workflow.util.toServerResult
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Applies settings to the workflow's view model, probes the camera (injected frames), hands a
 * document controller a dark and a good camera JPEG, then a face controller a frame, and prints
 * what each publishes, the capture as the server result too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureExample {
    /**
     * Paints a 640x480 background at grey 30 with a rectangle of grey level document from (80,80)
     * to (560,400). So 90 gives a dim document and 210 a bright one. The bitmap is encoded to JPEG
     * at quality 95 and wrapped as a Frame whose close does nothing.
     */
    private fun cameraJpeg(document: Int): Frame {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(30, 30, 30))
            drawRect(80f, 80f, 560f, 400f, Paint().apply { color = Color.rgb(document, document, document) })
        }
        val jpeg = FrameUtil.bitmapToJpg(bitmap, 95)
        return object : Frame {
            override val imageSize = Size(640, 480)
            override val imageFormat = ImageFormat.JPEG
            override val rotationDegrees = 0
            override val imageBytes = jpeg
            override fun close() {}
        }
    }

    /**
     * Observers are attached with observeForever before any frame is fed, so nothing published
     * during analysis is missed; the shown code never removes them.
     */
    private fun MiSnapController.show(name: String, frames: List<Frame>) {
        // Prints only the part of the user action's class name after "UserAction$".
        feedback.observeForever { println("$name feedback: ${it.userAction.javaClass.name.substringAfterLast("UserAction$")}") }
        errors.observeForever { println("$name error: $it") }
        frameResults.observeForever {
            // A result that is not a DocumentAnalysis leaves document null, so the face controller
            // prints null for size, MRZ and licence.
            val document = it as? FrameResult.DocumentAnalysis
            println("$name captured ${document?.frame?.size} JPEG bytes, MRZ ${document?.mrz}, licence expired ${document?.licenseExpired}")
            println("$name server result: ${toFinalResult(it).toServerResult().javaClass.simpleName}")
        }
        for (frame in frames) {
            // Each frame's analysis job is joined, then the main looper is idled so values posted
            // to the LiveData reach the observers before the next frame.
            runBlocking { analyzeFrame(frame).join() }
            shadowOf(Looper.getMainLooper()).idle()
        }
        release()
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val document = MiSnapSettings(MiSnapSettings.UseCase.ID_FRONT, "host-licence")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The view model is scoped to the activity; applySettings is checked through its settings
        // and error LiveData.
        val model = ViewModelProvider(activity)[MiSnapWorkflowViewModel::class.java]
        model.applySettings(document)
        println("view model settings: ${model.settings.value?.useCase}, error ${model.error.value}")

        // The bright frame is written before the probe runs, so the file named in the injection
        // exists when it is opened.
        File(context.filesDir, "document.jpg").writeBytes(cameraJpeg(210).imageBytes)
        val injection = MiSnapSettings.Camera.FrameInjection(listOf("document.jpg"))
        var probe: CameraUtil.CameraSupportResult? = null
        CameraUtil.findSupportedCamera(context, activity, MiSnapSettings.Camera(advanced = MiSnapSettings.Camera.Advanced(injection))) { probe = it }
        // The probe answers through a callback, so this loop idles the main looper and sleeps 10
        // ms until probe is set; it has no time limit.
        while (probe == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // On success prints the camera info, otherwise the result object itself.
        println("camera probe: ${(probe as? CameraUtil.CameraSupportResult.Success)?.cameraInfo ?: probe}")

        // The dark frame goes first, so its feedback is printed before the bright frame's capture
        // result.
        MiSnapController(context, document).show("document", listOf(cameraJpeg(90), cameraJpeg(210)))
        MiSnapController(context, MiSnapSettings(MiSnapSettings.UseCase.FACE, "host-licence")).show("face", listOf(cameraJpeg(210)))
    }
}
