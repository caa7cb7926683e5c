/*
 * Resolves the document analysis settings that the analyzer and its checks read. Each getter
 * returns the host's value when it is set, and a fixed default when it is null, so callers never
 * see a null threshold. Measured values are on a 0 to 1000 scale, angles are in degrees, and
 * padding and fill are in thousandths of the image width. The top-level extensions only forward to
 * the object. This gives Kotlin callers member syntax while Java calls the @JvmStatic functions.
 * The default doc type also decides the default extraction requirement, so changing it changes
 * both.
 */
package com.lanlazo.misnap.document

import android.content.res.Configuration
import com.lanlazo.misnap.core.DocumentIqaCheck
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.Advanced.DocType
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.ExtractionRequirement
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Document.Orientation
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck

/**
 * Document analysis settings with their defaults filled in where the host left them null.
 */
object DocumentAnalysisSettings {

    /**
     * A null doc type means ANY_ID. getDocumentExtractionRequirement reads this result, so
     * changing this default can change whether MRZ is required.
     */
    @JvmStatic
    fun requireDocType(advanced: MiSnapSettings.Analysis.Document.Advanced): DocType =
        advanced.docType ?: DocType.ANY_ID

    /**
     * The checks in the order their feedback is shown, most important first.
     */
    @JvmStatic
    fun getPrioritizedIqaChecks(advanced: MiSnapSettings.Analysis.Document.Advanced): List<DocumentIqaCheck> =
        advanced.prioritizedIqaChecks ?: listOf(
            DocumentIqaCheck.FOUR_CORNER_CONFIDENCE,
            DocumentIqaCheck.CORRECT_DOCUMENT,
            DocumentIqaCheck.WITHIN_BOUNDS,
            DocumentIqaCheck.CLOSE_ENOUGH,
            DocumentIqaCheck.GOOD_ANGLE,
            DocumentIqaCheck.NOT_TOO_DARK,
            DocumentIqaCheck.NOT_TOO_BRIGHT,
            DocumentIqaCheck.GOOD_CONTRAST,
            DocumentIqaCheck.PLAIN_BACKGROUND,
            DocumentIqaCheck.SHARP_ENOUGH,
            DocumentIqaCheck.NO_GLARE,
            DocumentIqaCheck.EXTRACTION_CONFIDENCE
        )

    /**
     * MRZ documents require their MRZ unless the host says otherwise; others need none.
     */
    @JvmStatic
    fun getDocumentExtractionRequirement(document: MiSnapSettings.Analysis.Document): ExtractionRequirement =
        document.extractionRequirement
            ?: if (requireDocType(document.advanced).isMrzDocument()) ExtractionRequirement.REQUIRED else ExtractionRequirement.NONE

    /**
     * The document's basic orientation on the screen, as a [Configuration] orientation.
     */
    @JvmStatic
    fun getOrientation(document: MiSnapSettings.Analysis.Document, deviceOrientation: Int): Int =
        when (document.orientation ?: Orientation.LANDSCAPE) {
            // Landscape applies when the host set no orientation. The result goes to
            // OrientationUtil's alignment check in MiSnapDocumentAnalyzer.
            Orientation.LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            Orientation.PORTRAIT -> Configuration.ORIENTATION_PORTRAIT
            // DEVICE returns whatever orientation the caller passed, so the document is taken to
            // follow the device's current basic orientation.
            Orientation.DEVICE -> deviceOrientation
        }

    /**
     * Corner confidence is the share of its corner quad that the found region fills, scaled to
     * 1000. A default of 500 means the region must cover at least half of that quad.
     */
    @JvmStatic
    fun getCornerConfidence(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.cornerConfidence ?: 500

    /**
     * Padding is the smallest distance from any corner to a frame edge, in thousandths of the
     * width. On a 1000 px wide frame, 10 means 10 px.
     */
    @JvmStatic
    fun getMinPadding(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.minPadding ?: 10

    /**
     * Fill is the mean of the top and bottom edge lengths, in thousandths of the width. With the
     * default of 600, a 1280 px frame needs edges of about 768 px.
     */
    @JvmStatic
    fun getMinHorizontalFillAligned(advanced: MiSnapSettings.Analysis.Document.Advanced): Int =
        advanced.minHorizontalFillAligned ?: 600

    @JvmStatic
    fun getMinHorizontalFillUnaligned(advanced: MiSnapSettings.Analysis.Document.Advanced): Int =
        advanced.minHorizontalFillUnaligned ?: 400

    /**
     * This is in degrees, the unit of the skew and rotation angles that measure reports.
     */
    @JvmStatic
    fun getMaxAngle(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.maxAngle ?: 10

    /**
     * Brightness is the document's mean grey level times 1000/255. So 400 is a mean of about 102,
     * and the 950 maximum is about 242.
     */
    @JvmStatic
    fun getMinBrightness(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.minBrightness ?: 400

    @JvmStatic
    fun getMaxBrightness(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.maxBrightness ?: 950

    /**
     * Contrast is the document mean minus the background mean, times 1000/255. The default of 150
     * needs a gap of about 38 grey levels.
     */
    @JvmStatic
    fun getMinContrast(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.minContrast ?: 150

    /**
     * Background confidence is 1000 minus the background's standard deviation times 1000/64. So
     * 500 allows a spread of 32 grey levels.
     */
    @JvmStatic
    fun getMinBusyBackground(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.minBusyBackground ?: 500

    /**
     * Sharpness is the median steepest row step as a share of the contrast. The default of 300
     * needs that step to be at least 30% of the document-background gap.
     */
    @JvmStatic
    fun getMinSharpness(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.minSharpness ?: 300

    /**
     * The no-glare value drops by 100 for each percent of document cells in glare. So 700 allows
     * glare on up to 3% of the document.
     */
    @JvmStatic
    fun getMinNoGlare(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.minNoGlare ?: 700

    @JvmStatic
    fun getMrzConfidence(advanced: MiSnapSettings.Analysis.Document.Advanced): Int = advanced.mrzConfidence ?: 500
}

/**
 * These extensions add no logic of their own, so the defaults live only in the object.
 */
fun MiSnapSettings.Analysis.Document.Advanced.requireDocType(): DocType = DocumentAnalysisSettings.requireDocType(this)

fun MiSnapSettings.Analysis.Document.getDocumentExtractionRequirement(): ExtractionRequirement =
    DocumentAnalysisSettings.getDocumentExtractionRequirement(this)

fun MiSnapSettings.Analysis.Document.getOrientation(deviceOrientation: Int): Int =
    DocumentAnalysisSettings.getOrientation(this, deviceOrientation)

/**
 * Brightness is judged only once the document was found with confidence and fills enough of the
 * frame: before that the frame's light says little about the document's.
 */
fun List<DocumentCheck>.shouldCheckBrightness(): Boolean =
    contains(DocumentCheck.IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE)
