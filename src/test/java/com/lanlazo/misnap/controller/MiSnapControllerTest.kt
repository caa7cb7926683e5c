/*
 * Runs MiSnapController on synthetic frames from documentFrame, barcodeFrame and grayFrame. It
 * records every value posted to feedback, frameResults and errors through forever-observers. Each
 * run waits for the analysis job and then idles the main looper, so posted values land before the
 * assertions. The cases cover several behaviours: a captured document becomes a JPEG result with
 * MIBI data, after which analysis stops. Dark frames ask for light, a start delay asks to hold
 * still, and a manual trigger captures only when forced. MRZ and barcode use cases give their own
 * feedback, and the face use case reports the refused test licence as an error.
 */
package com.lanlazo.misnap.controller

import android.os.Looper.getMainLooper
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import com.lanlazo.misnap.controller.MiSnapController.ErrorResult
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.controller.MiSnapController.FrameResult
import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.Advanced.DocType
import com.lanlazo.misnap.core.barcodeFrame
import com.lanlazo.misnap.core.documentFrame
import com.lanlazo.misnap.core.grayFrame
import com.lanlazo.misnap.core.testLicense
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MiSnapControllerTest {

    /**
     * The observers attach in the constructor, so nothing posted after start is missed; the lists
     * are never cleared.
     */
    private class Observed(controller: MiSnapController) {
        val feedback = collect(controller.feedback)
        val results = collect(controller.frameResults)
        val errors = collect(controller.errors)
    }

    /**
     * Every start call replaces observed, and the assertions read only the newest controller's
     * lists.
     */
    private lateinit var observed: Observed

    private fun start(settings: MiSnapSettings, delayMillis: Long = 0L): MiSnapController =
        MiSnapController(RuntimeEnvironment.getApplication(), settings, delayMillis).also { observed = Observed(it) }

    /**
     * join() waits for the analysis coroutine, and idle() then delivers the LiveData values it
     * posted to the main looper.
     */
    private fun MiSnapController.run(frame: Frame, forceCapture: Boolean = false) {
        runBlocking { analyzeFrame(frame, forceCapture).join() }
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Both arguments are assigned as given, so a null replaces whatever the settings held.
     */
    private fun documentSettings(docType: DocType? = null, trigger: MiSnapSettings.Analysis.Document.Trigger? = null) =
        MiSnapSettings(MiSnapSettings.UseCase.ID_FRONT, testLicense).apply {
            analysis.document.advanced.docType = docType
            analysis.document.trigger = trigger
        }

    private fun assertJpeg(result: FrameResult.DocumentAnalysis) {
        // These two bytes are the JPEG start marker.
        assertEquals(0xFF.toByte(), result.frame[0])
        assertEquals(0xD8.toByte(), result.frame[1])
    }

    @Test
    fun goodDocumentFrameBecomesTheFrameResult() {
        val controller = start(documentSettings())
        // The default frame is a 210-gray document on a 30-gray background, which is captured.
        controller.run(documentFrame())

        assertEquals(UserAction.NONE, observed.feedback.last().userAction)
        val result = observed.results.single() as FrameResult.DocumentAnalysis
        assertJpeg(result)
        assertEquals(emptyList<UserAction>(), result.warnings)
        // The MIBI data must contain the token SMCUA.
        assertTrue(result.mibiData.contains("SMCUA"))
        // Later frames are not analyzed once a frame is captured.
        controller.run(documentFrame(90, 10))
        assertEquals(1, observed.results.size)
        controller.release()
    }

    @Test
    fun lightDocumentIsCaptured() {
        // A very light document at 240 is still captured.
        start(documentSettings()).run(documentFrame(document = 240))

        assertEquals(UserAction.NONE, observed.feedback.last().userAction)
        assertEquals(1, observed.results.size)
    }

    @Test
    fun darkDocumentAsksForLightAndIsNotCaptured() {
        // The document is 90 on a background of 10.
        start(documentSettings()).run(documentFrame(90, 10))

        assertEquals(UserAction.Document.TOO_DARK, observed.feedback.last().userAction)
        assertTrue(observed.results.isEmpty())
    }

    @Test
    fun startDelayAsksToHoldStillAndDropsFramesUntilItElapses() {
        // With a 1000 ms start delay, frames arriving before it elapses are dropped.
        val controller = start(documentSettings(), delayMillis = 1000)
        controller.run(documentFrame())
        assertEquals(UserAction.Document.HOLD_STILL, observed.feedback.last().userAction)
        assertTrue(observed.results.isEmpty())

        // idleFor moves the main looper's clock forward 1000 ms, so the delay counts as elapsed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000))
        controller.run(documentFrame())
        assertEquals(1, observed.results.size)
    }

    @Test
    fun manualTriggerAsksForTheButtonAndCapturesOnlyWhenForced() {
        val controller = start(documentSettings(trigger = MiSnapSettings.Analysis.Document.Trigger.MANUAL))
        controller.run(documentFrame())
        assertEquals(UserAction.Document.PRESS_MANUAL_BUTTON, observed.feedback.last().userAction)
        assertTrue(observed.results.isEmpty())

        // A forced capture takes even the dark frame and reports TOO_DARK as a warning instead of
        // refusing.
        controller.run(documentFrame(90, 10), forceCapture = true)
        val result = observed.results.single() as FrameResult.DocumentAnalysis
        assertJpeg(result)
        assertTrue(result.warnings.contains(UserAction.Document.TOO_DARK))
    }

    @Test
    fun passportUseCaseWithoutReadableMrzAsksForIt() {
        // The two drawn text lines are not read as an MRZ, so the passport case keeps asking for
        // it.
        start(MiSnapSettings(MiSnapSettings.UseCase.PASSPORT, testLicense)).run(documentFrame(mrzLines = 2))

        assertEquals(UserAction.Document.MRZ_NOT_FOUND, observed.feedback.last().userAction)
        assertTrue(observed.results.isEmpty())
    }

    @Test
    fun mrzOfAnIdBackIsDetectedAndAskedForWhileItCannotBeRead() {
        val controller = start(documentSettings(DocType.ID_BACK))
        // Three lines on an ID back are recorded in the MIBI data as MRZ3L, yet the feedback still
        // asks for the MRZ.
        controller.run(documentFrame(mrzLines = 3))

        assertEquals(UserAction.Document.MRZ_NOT_FOUND, observed.feedback.last().userAction)
        assertTrue(MibiData.toJsonString(RuntimeEnvironment.getApplication()).contains("MRZ3L"))
        controller.release()
    }

    @Test
    fun barcodeUseCaseReadsTheBarcodeOfAFrame() {
        val controller = start(MiSnapSettings(MiSnapSettings.UseCase.BARCODE, testLicense))
        // barcodeFrame(null) is plain white with no code.
        controller.run(barcodeFrame(null))
        assertEquals(UserAction.Barcode.NOT_FOUND, observed.feedback.last().userAction)
        assertTrue(observed.results.isEmpty())

        controller.run(barcodeFrame("DAQ1234567 DCSDOE"))
        assertEquals(UserAction.NONE, observed.feedback.last().userAction)
        val result = observed.results.single() as FrameResult.BarcodeAnalysis
        assertEquals(Barcode("DAQ1234567 DCSDOE"), result.barcode)
        assertEquals(emptyList<UserAction>(), result.warnings)
        controller.release()

        // The first 640*480 bytes of the NV21 frame are its luma plane. Copying them into a GRAY
        // frame shows the same PDF417 text is read from grayscale input too.
        val nv21 = barcodeFrame("DAQ1234567 DCSDOE")
        start(MiSnapSettings(MiSnapSettings.UseCase.BARCODE, testLicense))
            .run(grayFrame(640, 480) { x, y -> nv21.imageBytes[y * 640 + x].toInt() })
        assertEquals(Barcode("DAQ1234567 DCSDOE"), (observed.results.single() as FrameResult.BarcodeAnalysis).barcode)
    }

    @Test
    fun refusedLicenceIsPostedAsAnError() {
        // The face use case stops at the test licence, so the document frame's content plays no
        // part.
        start(MiSnapSettings(MiSnapSettings.UseCase.FACE, testLicense)).run(documentFrame())

        val error = observed.errors.single() as ErrorResult.FaceAnalysis
        assertTrue(error.failure is MiSnapFaceAnalyzer.Result.Failure.License)
        assertTrue(observed.results.isEmpty())
    }

    private companion object {
        /**
         * Each observer stays attached for the rest of the test, since nothing removes it.
         */
        fun <T> collect(liveData: LiveData<T>): MutableList<T> =
            mutableListOf<T>().also { list -> liveData.observeForever { list += it } }
    }
}
