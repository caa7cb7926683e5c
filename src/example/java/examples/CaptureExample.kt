package examples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.os.Looper
import android.util.Size
import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.controller.MiSnapController.FrameResult
import com.lanlazo.misnap.core.DocumentIqaCheck
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.document.DocumentAnalysisSettings
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Hands a document controller a dark and a good camera JPEG, then a face controller a frame, and prints what each publishes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureExample {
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

    private fun MiSnapController.show(name: String, frames: List<Frame>) {
        feedback.observeForever { println("$name feedback: ${it.userAction.javaClass.name.substringAfterLast("UserAction$")}") }
        errors.observeForever { println("$name error: $it") }
        frameResults.observeForever {
            val document = it as? FrameResult.DocumentAnalysis
            println("$name captured ${document?.frame?.size} JPEG bytes, MRZ ${document?.mrz}, licence expired ${document?.licenseExpired}")
        }
        for (frame in frames) {
            runBlocking { analyzeFrame(frame).join() }
            shadowOf(Looper.getMainLooper()).idle()
        }
        release()
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val document = MiSnapSettings(MiSnapSettings.UseCase.ID_FRONT, "host-licence").apply {
            // The stand-in document engine reads no text, so extraction is left out of the checks.
            analysis.document.advanced.prioritizedIqaChecks =
                DocumentAnalysisSettings.getPrioritizedIqaChecks(analysis.document.advanced) - DocumentIqaCheck.EXTRACTION_CONFIDENCE
        }
        MiSnapController(context, document).show("document", listOf(cameraJpeg(90), cameraJpeg(210)))
        MiSnapController(context, MiSnapSettings(MiSnapSettings.UseCase.FACE, "host-licence")).show("face", listOf(cameraJpeg(210)))
    }
}
