/*
 * Tests the face analyzer in two layers: analyze on a raw frame, which stops at the licence, and
 * evaluateResults, which judges a list of faces against frame size and rotation. evaluateResults
 * still returns checks with the test licence that analyze refuses. Real faces come from running ML
 * Kit's detector on a drawn 200x200 image, after the test initializes ML Kit by hand; synthetic
 * faces are built from a bounding box alone. The tests pin the ordered passed checks for one
 * detected face, how the eye and mouth drawing switch the eyes-open and smiling checks, and how
 * face count, rotation and edge contact change fill and padding.
 */
package com.lanlazo.misnap.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Size
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.face.Face
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.grayFrame
import com.lanlazo.misnap.core.testLicense
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck.*
import com.lanlazo.misnap.face.detection.FaceDetectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MiSnapFaceAnalyzerTest {
    /**
     * Built once with the test licence, which lacks the face feature: analyze refuses every frame
     * while evaluateResults still runs.
     */
    private val analyzer = MiSnapFaceAnalyzer(MiSnapSettings(MiSnapSettings.UseCase.FACE, testLicense).analysis.face, testLicense)

    @Before
    fun initializeMlKit() {
        // What ML Kit's init provider does in a host app, with the registrars its manifest lists
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
    }

    /** 200x200: a skin-coloured oval face on a dark background. */
    private fun face(eyesOpen: Boolean, mouthWidth: Int): InputImage {
        // Each pixel is chosen from its index: x is the column and y the row of a 200-pixel-wide
        // image.
        val pixels = IntArray(200 * 200) { i ->
            val x = i % 200
            val y = i / 200
            // Open eyes are filled discs of radius 7 (49 is 7 squared) centred at (75,80) and
            // (125,80); shut eyes are 11-pixel-wide lines on rows 80 and 81 at the same centres.
            val eye = listOf(75, 125).any { ex ->
                if (eyesOpen) (x - ex) * (x - ex) + (y - 80) * (y - 80) <= 49 else x in ex - 5..ex + 5 && y in 80..81
            }
            when {
                (x - 100) * (x - 100) * 75 * 75 + (y - 100) * (y - 100) * 60 * 60 > 60 * 60 * 75 * 75 -> Color.rgb(20, 20, 20)
                // Every pixel outside the ellipse with half-width 60 and half-height 75 around
                // (100,100) is already background, so eyes and mouth are drawn only inside the
                // face; the mouth spans rows 135..140 and mouthWidth columns centred on 100, so 30
                // gives x 85..114.
                eye || (x in 100 - mouthWidth / 2 until 100 + mouthWidth / 2 && y in 135..140) -> Color.rgb(30, 20, 20)
                else -> Color.rgb(220, 170, 140)
            }
        }
        // Rotation 0 is passed, so the detector reads the bitmap upright.
        return InputImage.fromBitmap(Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888), 0)
    }

    private fun detect(image: InputImage): List<Face> {
        var result: FaceDetectionManager.DetectionResult? = null
        // Detection blocks on its task, which must not happen on the main thread
        Thread { result = FaceDetectionManager().detect(image) }.apply { start(); join() }
        // The cast throws unless detection returned Success, failing the test on a detector error.
        return (result as FaceDetectionManager.DetectionResult.Success).faces
    }

    /**
     * Only the box varies between the synthetic faces; every other constructor argument is fixed.
     */
    private fun face(box: Rect) = Face(box, 0f, 0f, 0f, 1f, 1f, 0f)

    @Test
    fun refusedLicenceFailsEveryFrame() {
        val result = analyzer.analyze(grayFrame(8, 8) { _, _ -> 0 })
        // The failure carries the licence's own message, so it is compared as text.
        assertEquals(Result.Failure.License("License does not include feature Face"), result)
    }

    @Test
    fun detectedFaceIsCheckedBehindTheLicenceGate() {
        val faces = detect(face(eyesOpen = true, mouthWidth = 30))
        // Frame size 200x200 and rotation 0 match the drawn image.
        val processed = analyzer.evaluateResults(faces, Size(200, 200), 0)
        assertEquals(listOf(IS_FACE_FOUND, IS_SINGLE_FACE_DETECTED, IS_FACE_WITHIN_MIN_FILL, IS_FACE_WITHIN_MIN_PADDING,
            IS_FACE_WITHIN_MAX_ANGLE, IS_WITH_EYES_OPEN), processed.passedFaceChecks)
        // The expected values are x and y of the box's first and third points, which for this
        // drawing come out as (40,25) and (161,176).
        assertEquals(listOf(40, 25, 161, 176), processed.faceBoundingBox.let { listOf(it[0][0], it[0][1], it[2][0], it[2][1]) })

        val shutEyesSmiling = analyzer.evaluateResults(detect(face(eyesOpen = false, mouthWidth = 60)), Size(200, 200), 0)
        // Shut eyes drop only the eyes-open check and a 60-pixel mouth adds only the smiling
        // check; the other checks stay in the same order.
        assertEquals(processed.passedFaceChecks - IS_WITH_EYES_OPEN + IS_SMILING, shutEyesSmiling.passedFaceChecks)
    }

    @Test
    fun checksDependOnFaceCountAndUprightFrame() {
        // With no faces not even the face-found check passes.
        assertEquals(emptyList<Any>(), analyzer.evaluateResults(emptyList(), Size(100, 200), 0).passedFaceChecks)
        val two = listOf(face(Rect(10, 10, 60, 60)), face(Rect(70, 10, 90, 60)))
        // Two faces pass face-found but fail single-face, and no later check passes after that.
        assertEquals(listOf(IS_FACE_FOUND), analyzer.evaluateResults(two, Size(100, 200), 0).passedFaceChecks)

        // 50 of 100 pixels wide fills enough; turned a quarter the frame is 200 wide and it does not
        val one = listOf(face(Rect(25, 50, 75, 110)))
        // The box is 50 wide and 60 tall, sitting 25 pixels in from each side of the 100-pixel
        // width.
        assertTrue(IS_FACE_WITHIN_MIN_FILL in analyzer.evaluateResults(one, Size(100, 200), 0).passedFaceChecks)
        assertTrue(IS_FACE_WITHIN_MIN_FILL !in analyzer.evaluateResults(one, Size(100, 200), 90).passedFaceChecks)
        // Touching the frame's edge leaves no padding
        val edge = listOf(face(Rect(0, 50, 60, 110)))
        assertTrue(IS_FACE_WITHIN_MIN_PADDING !in analyzer.evaluateResults(edge, Size(100, 200), 0).passedFaceChecks)
    }
}
