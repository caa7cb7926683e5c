/*
 * Checks the MRZ detector on generated document frames: three-line, one-line and no MRZ bands each
 * come back as a Processed result. Malformed corners and an unsupported image format come back as
 * typed failures instead. The first test opens an analytics session before detecting and releases
 * it afterwards, so the session's JSON can be searched for an entry with the expected code.
 */
package com.lanlazo.misnap.detector

import android.graphics.ImageFormat
import android.util.Size
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.core.documentFrame
import com.lanlazo.misnap.core.internal.FrameWrapper
import com.lanlazo.misnap.core.testLicense
import com.lanlazo.misnap.detector.MiSnapDocumentDetector.Detections
import com.lanlazo.misnap.detector.MiSnapDocumentDetector.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MiSnapDocumentDetectorTest {
    /**
     * Four corner points, clockwise on screen from top left, of the box the shared documentFrame
     * fixture draws; the document analyzer test reads the same values back as fourCorners.
     */
    private val corners = arrayOf(intArrayOf(81, 81), intArrayOf(559, 81), intArrayOf(559, 399), intArrayOf(81, 399))
    private val detector = MiSnapDocumentDetector(testLicense, MiSnapDocumentDetector.DetectorType.MRZ_DETECTOR)

    @Test
    fun findsOneAndThreeLineMrzBands() {
        // The session is started before detection so that the JSON read below covers what happens
        // during it, and it is released under the same name at the end.
        MibiData.startSession("detector", MiSnapSettings(MiSnapSettings.UseCase.ID_BACK, testLicense))
        val detector = MiSnapDocumentDetector(testLicense, MiSnapDocumentDetector.DetectorType.MRZ_DETECTOR)
        // Three lines give MRZ_3LINE and one gives MRZ_1LINE; a frame with no MRZ still gives
        // Processed, with an empty list rather than a failure.
        assertEquals(Result.Processed(listOf(Detections.MRZ_3LINE), true), detector.findDetections(documentFrame(mrzLines = 3), corners, 0))
        assertEquals(Result.Processed(listOf(Detections.MRZ_1LINE), true), detector.findDetections(documentFrame(mrzLines = 1), corners, 0))
        assertEquals(Result.Processed(emptyList(), true), detector.findDetections(documentFrame(mrzLines = 0), corners, 0))
        assertTrue(MibiData.toJsonString(RuntimeEnvironment.getApplication()).contains("""{"code":"SDDDD","""))
        MibiData.releaseSession("detector")
    }

    @Test
    fun badInputIsAFailure() {
        // A single two-value point in place of four corners is answered with InputError.
        assertEquals(Result.Failure.InputError, detector.findDetections(documentFrame(), arrayOf(intArrayOf(1, 2)), 0))
        // The 24 bytes match a 4x4 YUV_420_888 image (16 luma bytes plus two 4-byte chroma
        // planes), so the buffer is sized for its format and the failure names the format.
        val yuv = FrameWrapper(Size(4, 4), ImageFormat.YUV_420_888, 0, ByteArray(24))
        assertEquals(Result.Failure.ImageFormat, detector.findDetections(yuv, corners, 0))
    }
}
