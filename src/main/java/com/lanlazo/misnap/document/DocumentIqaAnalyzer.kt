/*
 * Scores one frame's image-quality measurements against the document thresholds from the settings
 * and reports which checks passed or were skipped. analyze first derives an aspect ratio from the
 * four detected corners. It then runs the individual checks in a fixed order. Each check appends
 * to the caller's passed or skipped list and, on failure or skip, to this instance's failedChecks
 * map or skippedChecks list of short codes. commitResults then folds those codes into a JSON
 * record, clears them, and sends a UXP event to the bound session only when the record differs
 * from the last one sent.
 */
package com.lanlazo.misnap.document

import android.graphics.Point
import android.util.Log

import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.Advanced.DocType
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck
import com.lanlazo.misnap.document.internal.BaseDocument
import com.lanlazo.misnap.document.internal.CoreFlowIqaResults
import com.lanlazo.misnap.document.internal.SpikeNormalizer

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Each instance carries per-frame failure and skip codes, the last sent record and the spike
 * normalizers across calls, all as plain fields with no locking, so analyze calls on one instance
 * must not overlap; docType is resolved once here through requireDocType.
 */
class DocumentIqaAnalyzer(private val settings: MiSnapSettings.Analysis.Document, private val useSpikeFilter: Boolean) {

    //region Spike filter logic
    private val maxNumSpikes = 2

    /**
     * Created on first access, which happens only when useSpikeFilter is on and a sharpness value
     * has already met its minimum, so this normalizer only ever receives passing values and is
     * seeded with the same minimum it guards.
     */
    private val sharpnessNormalizer by lazy {
        SpikeNormalizer(DocumentAnalysisSettings.getMinSharpness(settings.advanced), maxNumSpikes)
    }

    /**
     * Same lazy rule as the sharpness normalizer: created and fed only for noGlareConfidence
     * values that already met getMinNoGlare.
     */
    private val glareNormalizer by lazy {
        SpikeNormalizer(DocumentAnalysisSettings.getMinNoGlare(settings.advanced), maxNumSpikes)
    }
    //endregion

    private fun cornerAspectRatio(fourCornersArray: Array<IntArray>): Double {
        // Needs at least four points, read as a loop 0→1→2→3→0, where 0→1 and 2→3 form the width
        // pair and 1→2 and 3→0 the height pair; fewer points throw an index error.
        val width = sqrt((fourCornersArray[1][0] - fourCornersArray[0][0]).toDouble().pow(2.0) +
                (fourCornersArray[1][1] - fourCornersArray[0][1]).toDouble().pow(2.0))
        val rightHeight = sqrt((fourCornersArray[2][0] - fourCornersArray[1][0]).toDouble().pow(2.0) +
                (fourCornersArray[2][1] - fourCornersArray[1][1]).toDouble().pow(2.0)) + 1
        val bottomWidth = sqrt((fourCornersArray[3][0] - fourCornersArray[2][0]).toDouble().pow(2.0) +
                (fourCornersArray[3][1] - fourCornersArray[2][1]).toDouble().pow(2.0)) + 1
        val height = sqrt((fourCornersArray[3][0] - fourCornersArray[0][0]).toDouble().pow(2.0) +
                (fourCornersArray[3][1] - fourCornersArray[0][1]).toDouble().pow(2.0)) + 1

        // Every side ends up with 1 added (width here, the others above), so the denominator is at
        // least 1. Example: corners (0,0),(300,0),(300,200),(0,200) give (300+1+301)/2 = 301 over
        // (201+201)/2 = 201, about 1.4975.
        return ((width + 1 + bottomWidth) / 2) / ((rightHeight + height) / 2)
    }

    /**
     * Record for the next UXP event; when nothing is sent it is kept, and its two keys are
     * overwritten at the next commit.
     */
    private var generalDocumentUxp = JSONObject()
    /**
     * Last record sent; it starts empty, so the first commit always differs and always sends.
     */
    private var previousDocumentUxp = JSONObject()
    /**
     * Failure code mapped to the measured value that failed; filled by the check methods during
     * analyze and emptied by commitResults.
     */
    private var failedChecks = JSONObject()
    private var skippedChecks: MutableList<String> = mutableListOf()
    private val docType = DocumentAnalysisSettings.requireDocType(settings.advanced)
    /**
     * Bound once at construction; every UXP event from this instance goes to this session.
     */
    private val session = MibiData.bindSession()

    /**
     * True only for a BaseDocument.Check with at least one non-empty account, check or routing
     * field; any other document type is false.
     */
    private fun hasCheckData(document: BaseDocument): Boolean =
            document is BaseDocument.Check &&
                    (document.accountNumber.isNotEmpty() ||
                            document.checkNumber.isNotEmpty() ||
                            document.routingTransit.isNotEmpty())

    /**
     * A check missing from both returned lists failed, and its code and value were recorded for
     * this frame's event. aligned selects both the horizontal fill minimum and the expected ID
     * aspect ratio.
     */
    fun analyze(coreFlowIqaResults: CoreFlowIqaResults, aligned: Boolean): IqaAnalyzerResult {
        val passedIqChecks = mutableListOf<DocumentCheck>()
        val skippedIqChecks = mutableListOf<DocumentCheck>()

        val fourCornerConfidence = coreFlowIqaResults.fourCornerConfidence
        val fourCornersArray = coreFlowIqaResults.fourCorners.pointsToArray()
        // Only the first two glare points are read, taken as opposite corners. Example: (10,20)
        // and (110,80) expand to (10,80),(110,80),(110,20),(10,20).
        val fourCornersBoundingArray: Array<IntArray> = coreFlowIqaResults.glareBoundingBox.pointsToArray()
        // Expand the two corners of the glare bounding box to four corners
        val glareBoundingCoordinates: Array<IntArray> = arrayOf(
                intArrayOf(fourCornersBoundingArray[0][0], fourCornersBoundingArray[1][1]),
                intArrayOf(fourCornersBoundingArray[1][0], fourCornersBoundingArray[1][1]),
                intArrayOf(fourCornersBoundingArray[1][0], fourCornersBoundingArray[0][1]),
                intArrayOf(fourCornersBoundingArray[0][0], fourCornersBoundingArray[0][1])
        )

        val documentAspectRatio = cornerAspectRatio(fourCornersArray)
        // A negative confidence is only logged; it is still compared against the threshold below
        // like any other value.
        if (coreFlowIqaResults.fourCornerConfidence < 0) {
            Log.e("IqaAnalyzer", "4c confidence: ${fourCornerConfidence} for docType: ${docType.name}")
        }

        val isFourCornerConfident = fourCornerConfidence >= DocumentAnalysisSettings.getCornerConfidence(settings.advanced)

        val isAspectRatioAllowed = isWithinAspectRatio(docType, documentAspectRatio, aligned)

        // One passed check covers both corner confidence and aspect ratio; on failure each failing
        // part records its own code, so DAIFC and DAIAR can both appear in one frame.
        if (isFourCornerConfident && isAspectRatioAllowed) {
            passedIqChecks.add(DocumentCheck.IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE)
        } else {
            // If either fails, add it as a failure
            if (!isFourCornerConfident) {
                failedChecks.put("DAIFC", coreFlowIqaResults.fourCornerConfidence)
            }
            if (!isAspectRatioAllowed) {
                failedChecks.put("DAIAR", documentAspectRatio)
            }
        }

        // Order matters: checkBrightness calls shouldCheckBrightness on the passed list, so it
        // sees only the four-corner, padding, horizontal fill, skew and rotation results added
        // before it.
        checkPadding(coreFlowIqaResults, passedIqChecks)
        checkHorizontalFill(coreFlowIqaResults, passedIqChecks, aligned)
        checkSkewAngle(coreFlowIqaResults, passedIqChecks)
        checkRotationAngle(coreFlowIqaResults, passedIqChecks)
        checkBrightness(coreFlowIqaResults, passedIqChecks, skippedIqChecks)
        checkContrast(coreFlowIqaResults, passedIqChecks)
        checkSolidBackground(coreFlowIqaResults, passedIqChecks)
        checkSharpness(coreFlowIqaResults, passedIqChecks, skippedIqChecks)
        checkGlare(coreFlowIqaResults, passedIqChecks, skippedIqChecks)
        checkByDocType(coreFlowIqaResults, passedIqChecks, skippedIqChecks)

        // Must follow every check so this frame's codes are included; it also clears them for the
        // next frame.
        commitResults()

        return IqaAnalyzerResult(
                passedDocumentChecks = passedIqChecks,
                skippedDocumentChecks = skippedIqChecks,
                fourCorners = fourCornersArray,
                glareCorners = glareBoundingCoordinates,
                extractedData = coreFlowIqaResults.documentOcr.toMrz()
        )
    }

    private fun commitResults() {
        // Values are stored as strings, so isSameJson compares the Failed and Skipped texts by
        // content.
        generalDocumentUxp.put("Failed", failedChecks.toString())
        generalDocumentUxp.put("Skipped", skippedChecks.joinToString())

        failedChecks = JSONObject()
        skippedChecks = mutableListOf()

        // Only log if there were changes since last instance of logging.
        if (!isSameJson(generalDocumentUxp, previousDocumentUxp)) {
            // Example: two frames in a row that both fail only DAISC with the same sharpness give
            // identical Failed strings, so the second sends nothing; a different sharpness value
            // changes the text and sends a new event.
            session.addUxpEvent("FDCAF", generalDocumentUxp.toString())
            // The sent object becomes the reference and a fresh one is started, so later puts
            // cannot alter the reference.
            previousDocumentUxp = generalDocumentUxp
            generalDocumentUxp = JSONObject()
        }
    }

    /**
     * Shallow comparison: equal key counts and every key of json1 present in json2 with a value
     * equal by equals.
     */
    private fun isSameJson(json1: JSONObject, json2: JSONObject): Boolean {
        if (json1.length() != json2.length()) return false
        for (key in json1.keys()) {
            if (!json2.has(key) || json1.get(key) != json2.get(key)) return false
        }
        return true
    }

    /**
     * Converts each Point to an [x, y] pair, keeping order and count.
     */
    private fun Array<Point>.pointsToArray(): Array<IntArray> {
        return Array(this.count()) {
            intArrayOf(
                    this[it].x,
                    this[it].y
            )
        }
    }

    /**
     * For CHECK_FRONT the extraction check passes whenever a confidence was measured, with no
     * threshold applied; Int.MIN_VALUE marks an unmeasured value and is recorded as skipped.
     */
    private fun checkFrontMrzConfidence(results: CoreFlowIqaResults, passedChecksFront: MutableList<DocumentCheck>, skippedChecksFront: MutableList<DocumentCheck>) {
        if (results.mrzConfidence == Int.MIN_VALUE) {
            skippedChecksFront.add(DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE)
            skippedChecks.add("DAIMC")
        } else {
            passedChecksFront.add(DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE)
        }

        // The check front is only the correct document when check data was found
        if (hasCheckData(results.documentOcr)) {
            passedChecksFront.add(DocumentCheck.IS_CORRECT_DOCUMENT)
        } else {
            // DAIPM carries no value; only its presence in the failure record matters.
            failedChecks.put("DAIPM", "")
        }
    }

    /**
     * Extraction is handled as on the front. Correct-document is inverted: with MRZ threshold T, a
     * confidence below T or an absence of check data passes. An unmeasured Int.MIN_VALUE is below
     * any T above it, so it also passes.
     */
    private fun checkBackMrzConfidence(results: CoreFlowIqaResults, passedChecksBack: MutableList<DocumentCheck>, skippedChecksBack: MutableList<DocumentCheck>) {
        if (results.mrzConfidence == Int.MIN_VALUE) {
            skippedChecksBack.add(DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE)
            skippedChecks.add("DAIMC")
        } else {
            passedChecksBack.add(DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE)
        }

        // The check back fails only when both the confidence is reached and check data was found
        if (!(results.mrzConfidence >= DocumentAnalysisSettings.getMrzConfidence(settings.advanced) &&
                hasCheckData(results.documentOcr))) {
            passedChecksBack.add(DocumentCheck.IS_CORRECT_DOCUMENT)
        } else {
            // In this branch both conditions hold, so DAIMC and DAIPM are both always recorded.
            if (results.mrzConfidence >= DocumentAnalysisSettings.getMrzConfidence(settings.advanced)) {
                failedChecks.put("DAIMC", results.mrzConfidence)
            }
            if (hasCheckData(results.documentOcr)) {
                failedChecks.put("DAIPM", "")
            }
        }
    }

    /**
     * An unmeasured value (Int.MIN_VALUE) skips the check instead of failing it, and the
     * normalizer is not touched.
     */
    private fun checkGlare(results: CoreFlowIqaResults, passedChecksGlare: MutableList<DocumentCheck>, skippedChecksGlare: MutableList<DocumentCheck>) {
        if (results.noGlareConfidence == Int.MIN_VALUE) {
            skippedChecksGlare.add(DocumentCheck.IS_WITHIN_MAX_GLARE)
            skippedChecks.add("DAIGC")
        } else {
            val passFail = (results.noGlareConfidence >= DocumentAnalysisSettings.getMinNoGlare(settings.advanced))

            // With the spike filter a passing value still fails when it is a spike
            val result = if (useSpikeFilter) {
                // && stops at a false passFail, so isSpike runs only for values at or above the
                // minimum; a spiked pass records DAIGC with that passing value.
                passFail && !glareNormalizer.isSpike(results.noGlareConfidence)
            } else {
                passFail
            }

            if (result) {
                passedChecksGlare.add(DocumentCheck.IS_WITHIN_MAX_GLARE)
            } else {
                failedChecks.put("DAIGC", results.noGlareConfidence)
            }
        }
    }

    /**
     * Same structure as checkGlare, using getMinSharpness, the sharpness normalizer and the DAISC
     * code.
     */
    private fun checkSharpness(results: CoreFlowIqaResults, passedChecksSharpness: MutableList<DocumentCheck>, skippedChecksSharpness: MutableList<DocumentCheck>) {
        if (results.sharpness == Int.MIN_VALUE) {
            skippedChecksSharpness.add(DocumentCheck.IS_WITHIN_MIN_SHARPNESS)
            skippedChecks.add("DAISC")
        } else {
            val passFail = (results.sharpness >= DocumentAnalysisSettings.getMinSharpness(settings.advanced))

            // With the spike filter a passing value still fails when it is a spike
            val result = if (useSpikeFilter) {
                passFail && !sharpnessNormalizer.isSpike(results.sharpness)
            } else {
                passFail
            }

            if (result) {
                passedChecksSharpness.add(DocumentCheck.IS_WITHIN_MIN_SHARPNESS)
            } else {
                failedChecks.put("DAISC", results.sharpness)
            }
        }
    }

    private fun checkRotationAngle(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
        // Inclusive: an angle equal to getMaxAngle passes, and skew uses the same limit.
        if (results.rotationAngle <= DocumentAnalysisSettings.getMaxAngle(settings.advanced)) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MAX_ROTATION_ANGLE)
        } else {
            failedChecks.put("DAIRA", results.rotationAngle)
        }
    }

    private fun checkSkewAngle(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
        if (results.skewAngle <= DocumentAnalysisSettings.getMaxAngle(settings.advanced)) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MAX_SKEW_ANGLE)
        } else {
            failedChecks.put("DAISA", results.skewAngle)
        }
    }

    private fun checkHorizontalFill(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, aligned: Boolean) {
        // A horizontal fill equal to the chosen minimum passes.
        val minHorizontalFillSetting = if (aligned) {
            DocumentAnalysisSettings.getMinHorizontalFillAligned(settings.advanced)
        } else DocumentAnalysisSettings.getMinHorizontalFillUnaligned(settings.advanced)

        if (results.horizontalFill >= minHorizontalFillSetting) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MIN_HORIZONTAL_FILL)
        } else {
            failedChecks.put("DAIMF", results.horizontalFill)
        }
    }

    /**
     * Like contrast and solid background, this is a single inclusive threshold with no
     * Int.MIN_VALUE handling, so an unmeasured value is compared like any other instead of being
     * skipped.
     */
    private fun checkPadding(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
        if (results.padding >= DocumentAnalysisSettings.getMinPadding(settings.advanced)) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MIN_PADDING)
        } else {
            failedChecks.put("DAIMP", results.padding)
        }
    }

    private fun checkSolidBackground(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
        if (results.solidBackgroundConfidence >= DocumentAnalysisSettings.getMinBusyBackground(settings.advanced)) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MAX_BUSY_BACKGROUND)
        } else {
            failedChecks.put("DAIBC", results.solidBackgroundConfidence)
        }
    }

    private fun checkContrast(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
        if (results.contrastConfidence >= DocumentAnalysisSettings.getMinContrast(settings.advanced)) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MIN_CONTRAST)
        } else {
            failedChecks.put("DAICC", results.contrastConfidence)
        }
    }

    /**
     * When skipped, both brightness checks and both codes are recorded and neither bound is
     * tested. Otherwise the bounds are tested independently: the max is exclusive (a value equal
     * to getMaxBrightness fails) and the min is inclusive.
     */
    private fun checkBrightness(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecksBrightness: MutableList<DocumentCheck>) {
        // Brightness is skipped when it was not measured or the checks passed so far do not allow it
        if (results.brightness == Int.MIN_VALUE || !passedChecks.shouldCheckBrightness()) {
            skippedChecksBrightness.add(DocumentCheck.IS_WITHIN_MAX_BRIGHTNESS)
            skippedChecksBrightness.add(DocumentCheck.IS_WITHIN_MIN_BRIGHTNESS)
            skippedChecks.add("DAIMB")
            skippedChecks.add("DAIXB")
            return
        }

        // MAX BRIGHTNESS
        if (results.brightness < DocumentAnalysisSettings.getMaxBrightness(settings.advanced)) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MAX_BRIGHTNESS)
        } else {
            failedChecks.put("DAIXB", results.brightness)
        }

        // MIN BRIGHTNESS

        if (results.brightness >= DocumentAnalysisSettings.getMinBrightness(settings.advanced)) {
            passedChecks.add(DocumentCheck.IS_WITHIN_MIN_BRIGHTNESS)
        } else {
            failedChecks.put("DAIMB", results.brightness)
        }
    }

    /**
     * The skippedChecks parameter shadows the field; this.skippedChecks is the string code list.
     * The when takes the first match, so Int.MIN_VALUE is skipped before any threshold test. Only
     * doc types where isMrzDocument is true compare against getMrzConfidence; all others pass with
     * any measured value.
     */
    private fun checkOtherMrzConfidence(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>) {
        // Document check always passes for other document types
        passedChecks.add(DocumentCheck.IS_CORRECT_DOCUMENT)

        when {
            results.mrzConfidence == Int.MIN_VALUE -> {
                skippedChecks.add(DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE)
                this.skippedChecks.add("DAIMC")
            }
            docType.isMrzDocument() && results.mrzConfidence < DocumentAnalysisSettings.getMrzConfidence(settings.advanced) -> {
                failedChecks.put("DAIMC", results.mrzConfidence)
            }
            else -> {
                passedChecks.add(DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE)
            }
        }
    }

    /**
     * Only CHECK_BACK and CHECK_FRONT have check-specific rules; every other doc type, IDs
     * included, goes through checkOtherMrzConfidence.
     */
    private fun checkByDocType(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>) {
        when (docType) {
            DocType.CHECK_BACK -> {
                checkBackMrzConfidence(results, passedChecks, skippedChecks)
            }
            DocType.CHECK_FRONT -> {
                checkFrontMrzConfidence(results, passedChecks, skippedChecks)
            }
            else -> {
                checkOtherMrzConfidence(results, passedChecks, skippedChecks)
            }
        }
    }

    companion object {
        /**
         * Stateless and public. Only ID_FRONT and ID_BACK are constrained: aligned expects 1.493,
         * unaligned 1/1.493 (about 0.670), each within 0.205 inclusive. Example: 1.4975 passes
         * aligned (off by 0.0045) but fails unaligned (off by about 0.828).
         */
        fun isWithinAspectRatio(docType: DocType, documentAspectRatio: Double, aligned: Boolean): Boolean {
            if (docType == DocType.ID_FRONT || docType == DocType.ID_BACK) {
                // The expected ratio is inverted when the document is not aligned
                return abs((if (aligned)
                    1.493
                else
                    1 / 1.493) - documentAspectRatio) <= 0.205
            }

            // For all other document types, ignore document aspect ratio
            return true
        }
    }

}
