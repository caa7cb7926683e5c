/*
 * Runs the full document analyzer on synthetic frames and asserts exactly which checks go unmet,
 * so a change to any threshold shows up as a changed list. The analyze helper builds ID_FRONT
 * use-case settings, overrides the doc type and analyzes one frame with a fresh analyzer. unmet
 * builds on analyze and lists the checks that neither passed nor were skipped. Fixtures vary blur,
 * document and background values, and rotation, and an unsupported YUV frame yields a Failure
 * rather than a Processed result.
 */
package com.lanlazo.misnap.document

import android.graphics.ImageFormat
import android.util.Size
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.Advanced.DocType
import com.lanlazo.misnap.core.documentFrame
import com.lanlazo.misnap.core.grayFrame
import com.lanlazo.misnap.core.internal.FrameWrapper
import com.lanlazo.misnap.core.testLicense
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MiSnapDocumentAnalyzerTest {

    /**
     * A null docType is written into the settings too, so callers that omit it analyze with a null
     * type.
     */
    private fun analyze(frame: Frame, docType: DocType? = null): Result {
        val settings = MiSnapSettings(MiSnapSettings.UseCase.ID_FRONT, testLicense)
        settings.analysis.document.advanced.docType = docType
        // A new analyzer is built for every call, so nothing one analysis keeps can affect the
        // next.
        return MiSnapDocumentAnalyzer(RuntimeEnvironment.getApplication(), settings.analysis.document, testLicense).analyze(frame)
    }

    private fun unmet(frame: Frame, docType: DocType? = null): List<DocumentCheck> {
        // The cast throws on a Failure, which fails the test instead of hiding an unexpected
        // result.
        val processed = analyze(frame, docType) as Result.Processed
        // Removing both passed and skipped checks from all entries leaves only failed ones; a
        // skipped check is never counted as unmet.
        return DocumentCheck.entries - processed.passedDocumentChecks.toSet() - processed.skippedDocumentChecks.toSet()
    }

    @Test
    fun lightDocumentOnDarkBackgroundPasses() {
        val processed = analyze(documentFrame(), DocType.ID_FRONT) as Result.Processed
        // No text is read: extraction confidence is 0, which a document without MRZ does not need
        assertEquals(DocumentCheck.entries.toSet(), processed.passedDocumentChecks.toSet())
        assertEquals(emptyList<DocumentCheck>(), processed.skippedDocumentChecks)
        assertEquals(0, processed.documentIqasResult.mrzConfidence)
        assertEquals(null, processed.extractedData)
        // The detected corners match the box documentFrame draws, from (81,81) to (559,399).
        assertEquals(listOf(81, 81, 559, 81, 559, 399, 81, 399), processed.fourCorners.flatMap { it.toList() })
        // The test licence reports as expired even though analysis still completes.
        assertTrue(processed.licenseExpired)
    }

    @Test
    fun blurredDarkOrMissingDocumentsFailTheirChecks() {
        // Each fixture change fails exactly one check: blur = 3 only sharpness, document = 90 with
        // background = 10 only minimum brightness, and document = 249 only maximum brightness.
        assertEquals(listOf(IS_WITHIN_MIN_SHARPNESS), unmet(documentFrame(blur = 3)))
        assertEquals(listOf(IS_WITHIN_MIN_BRIGHTNESS), unmet(documentFrame(document = 90, background = 10)))
        assertEquals(listOf(IS_WITHIN_MAX_BRIGHTNESS), unmet(documentFrame(document = 249)))
        // A plain frame holds no document: no corners, and brightness and sharpness go unjudged
        val empty = analyze(grayFrame(640, 480) { _, _ -> 120 }) as Result.Processed
        // The plain frame fails the corner check rather than skipping it.
        assertTrue(IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE !in empty.passedDocumentChecks)
        assertTrue(empty.skippedDocumentChecks.containsAll(listOf(IS_WITHIN_MIN_BRIGHTNESS, IS_WITHIN_MIN_SHARPNESS)))
    }

    @Test
    fun idAspectRatioFollowsTheFrameRotation() {
        // Turned a quarter, the landscape card's long side runs across the image's height
        val turned = documentFrame().let { FrameWrapper(it.imageSize, it.imageFormat, 90, it.imageBytes) }
        // Rotated by 90, the frame makes ID_FRONT fail only the corner check, while ANY_ID passes
        // everything on the same frame, so only the specific type is held to the aspect.
        assertEquals(listOf(IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE), unmet(turned, DocType.ID_FRONT))
        assertEquals(emptyList<DocumentCheck>(), unmet(turned, DocType.ANY_ID))
    }

    @Test
    fun unknownFormatIsAFailure() {
        // The same correctly sized 4x4 YUV frame as in the detector test; the analyzer answers
        // ImageFormat as well.
        assertEquals(Result.Failure.ImageFormat, analyze(FrameWrapper(Size(4, 4), ImageFormat.YUV_420_888, 0, ByteArray(24))))
    }
}
