/*
 * Drives the IQA analyzer directly with hand-built core results, so each document check can be
 * tested without an image. The results helper varies only sharpness, corner confidence, MRZ
 * confidence and the OCR document, and analyzer builds settings for one doc type, optionally with
 * the spike filter. The tests cover what a passport needs from its MRZ, and how the spike filter
 * delays a sudden rise in sharpness. They also show that aspect alignment and corner confidence
 * fold into one check, and how a check's front and back are told apart by extracted data.
 */
package com.lanlazo.misnap.document

import android.graphics.Point
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.Advanced.DocType
import com.lanlazo.misnap.core.MrzData
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck.*
import com.lanlazo.misnap.document.internal.BaseDocument
import com.lanlazo.misnap.document.internal.CoreFlowIqaResults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentIqaAnalyzerTest {

    /** Values that pass every default threshold, for a 300x200 box. */
    private fun results(sharpness: Int = 800, cornerConfidence: Int = 900, mrzConfidence: Int = Int.MIN_VALUE,
                        ocr: BaseDocument = BaseDocument.None) = CoreFlowIqaResults(
        cornerConfidence, arrayOf(Point(0, 0), Point(300, 0), Point(300, 200), Point(0, 200)),
        arrayOf(Point(10, 20), Point(30, 40)), 50, 700, 0, 0, 700, 500, 900, sharpness, 900, mrzConfidence, ocr
    )

    /**
     * The spike filter is a constructor flag, and the spike test reuses one instance across calls,
     * so its verdicts depend on the frames analyzed before.
     */
    private fun analyzer(docType: DocType, spikeFilter: Boolean = false) =
        DocumentIqaAnalyzer(Document(advanced = Document.Advanced(docType = docType)), spikeFilter)

    /**
     * aligned is passed straight to analyze; the ID_FRONT test shows it decides the
     * corner-confidence check.
     */
    private fun passed(docType: DocType, results: CoreFlowIqaResults, aligned: Boolean = true) =
        analyzer(docType).analyze(results, aligned).passedDocumentChecks

    @Test
    fun passportPassesWithItsMrzAndGlareBox() {
        // Passport MRZ data the OCR result carries; the analyzer hands the same value back as
        // extractedData.
        val mrz = MrzData("L898902C3", "740812", "120415", "UTO", "P")
        // An MRZ confidence of 800 with Identity OCR data lets the passport pass every check,
        // extraction confidence included.
        val result = analyzer(DocType.PASSPORT).analyze(results(mrzConfidence = 800, ocr = BaseDocument.Identity(mrz)), true)
        assertEquals(DocumentCheck.entries.toSet(), result.passedDocumentChecks.toSet())
        assertEquals(mrz, result.extractedData)
        // fourCorners keep the core points in their given order, flattened here to x,y pairs.
        assertEquals(listOf(0, 0, 300, 0, 300, 200, 0, 200), result.fourCorners.flatMap { it.toList() })
        // The glare box's two corners become four, starting bottom left
        assertEquals(listOf(10, 40, 30, 40, 30, 20, 10, 20), result.glareCorners.flatMap { it.toList() })

        // At MRZ confidence 100 a passport fails extraction confidence while ANY_ID passes it, so
        // the MRZ minimum applies to the passport type.
        assertFalse(IS_WITHIN_MIN_EXTRACTION_CONFIDENCE in passed(DocType.PASSPORT, results(mrzConfidence = 100)))
        assertTrue(IS_WITHIN_MIN_EXTRACTION_CONFIDENCE in passed(DocType.ANY_ID, results(mrzConfidence = 100)))
    }

    @Test
    fun spikeFilterHoldsBackASuddenPass() {
        val filtered = analyzer(DocType.ANY_ID, spikeFilter = true)
        val unfiltered = analyzer(DocType.ANY_ID)
        // A jump by more than the minimum is held back twice, then taken as the new level
        val values = listOf(350, 100, 900, 900, 900, 950)
        // Trace: 350 passes in both; the drop to 100 fails at once in both, so falls are not
        // delayed; the rise to 900 fails in the filtered analyzer on its first and second frames
        // and passes on the third; 950 is a small step from that level and passes straight away.
        assertEquals(listOf(true, false, false, false, true, true),
            values.map { IS_WITHIN_MIN_SHARPNESS in filtered.analyze(results(sharpness = it), true).passedDocumentChecks })
        assertEquals(listOf(true, false, true, true, true, true),
            values.map { IS_WITHIN_MIN_SHARPNESS in unfiltered.analyze(results(sharpness = it), true).passedDocumentChecks })
    }

    @Test
    fun idAspectRatioAndCornerConfidenceShareOneCheck() {
        // The same default results pass the combined check when aligned and fail it when not, so
        // the aspect verdict is folded into corner confidence for ID_FRONT.
        assertTrue(IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE in passed(DocType.ID_FRONT, results()))
        assertFalse(IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE in passed(DocType.ID_FRONT, results(), aligned = false))

        // Without confident corners brightness is not judged
        val unsure = analyzer(DocType.ANY_ID).analyze(results(cornerConfidence = 100), true)
        // Corner confidence 100 fails the corner check, and both brightness checks move to the
        // skipped list instead of failing.
        assertFalse(IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE in unsure.passedDocumentChecks)
        assertTrue(unsure.skippedDocumentChecks.containsAll(listOf(IS_WITHIN_MAX_BRIGHTNESS, IS_WITHIN_MIN_BRIGHTNESS)))
    }

    @Test
    fun checksAreTheCorrectDocumentByTheirData() {
        val checkData = BaseDocument.Check("123456", "", "")
        // Without OCR data a CHECK_FRONT is not the correct document; supplying Check data makes
        // it one.
        assertFalse(IS_CORRECT_DOCUMENT in passed(DocType.CHECK_FRONT, results()))
        assertTrue(IS_CORRECT_DOCUMENT in passed(DocType.CHECK_FRONT, results(ocr = checkData)))
        // A check's back shows no check data
        assertTrue(IS_CORRECT_DOCUMENT in passed(DocType.CHECK_BACK, results(mrzConfidence = 900)))
        // The back passes with no Check data and fails once Check data is present, the reverse of
        // the front.
        assertFalse(IS_CORRECT_DOCUMENT in passed(DocType.CHECK_BACK, results(mrzConfidence = 900, ocr = checkData)))
    }
}
