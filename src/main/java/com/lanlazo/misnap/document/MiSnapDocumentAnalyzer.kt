/*
 * Turns one camera frame into document check results. analyze returns a license failure found at
 * construction, or an image-format failure when toGray can't read the frame. Otherwise measure
 * samples the luminance onto a grid, splits bright from dark with an Otsu threshold, keeps the
 * largest bright region, and derives the corners and every measured value from it.
 * DocumentIqaAnalyzer then judges those values against the settings, given whether the frame is
 * aligned with the device. Its verdict and the raw values together form Processed.
 */
package com.lanlazo.misnap.document

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Point
import com.lanlazo.misnap.core.ColorSpace
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil
import com.lanlazo.misnap.core.LicenseException
import com.lanlazo.misnap.core.LicenseUtil
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.core.OrientationUtil
import com.lanlazo.misnap.document.internal.BaseDocument
import com.lanlazo.misnap.document.internal.CoreFlowIqaResults
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Analyzes a frame for a document and judges it against the document settings.
 *
 * The measurement below stands in for the device's document engine, which is not available: it
 * finds a light document on a darker background from the frame's own pixels and measures its
 * corners, padding, fill, angles, brightness, contrast, background, sharpness and glare plainly.
 * It reads no text, so its MRZ extraction confidence is 0.
 */
class MiSnapDocumentAnalyzer(
    context: Context,
    private val settings: MiSnapSettings.Analysis.Document,
    license: String
) {
    sealed class Result {
        data class Processed(
            val passedDocumentChecks: List<DocumentCheck>,
            val skippedDocumentChecks: List<DocumentCheck>,
            val documentIqasResult: DocumentIqasResult,
            val fourCorners: Array<IntArray>,
            val glareCorners: Array<IntArray>,
            val extractedData: Mrz?,
            val licenseExpired: Boolean
        ) : Result() {
            enum class DocumentCheck {
                IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE,
                IS_WITHIN_MIN_PADDING,
                IS_WITHIN_MIN_HORIZONTAL_FILL,
                IS_WITHIN_MAX_SKEW_ANGLE,
                IS_WITHIN_MAX_ROTATION_ANGLE,
                IS_WITHIN_MAX_BRIGHTNESS,
                IS_WITHIN_MIN_BRIGHTNESS,
                IS_WITHIN_MIN_CONTRAST,
                IS_WITHIN_MAX_BUSY_BACKGROUND,
                IS_WITHIN_MIN_SHARPNESS,
                IS_WITHIN_MAX_GLARE,
                IS_WITHIN_MIN_EXTRACTION_CONFIDENCE,
                IS_CORRECT_DOCUMENT
            }

            /**
             * The frame's measured values, on the scales of the document settings;
             * [Int.MIN_VALUE] where a value was not measured.
             */
            data class DocumentIqasResult(
                val fourCornerConfidence: Int,
                val padding: Int,
                val horizontalFill: Int,
                val skewAngle: Int,
                val rotationAngle: Int,
                val brightness: Int,
                val contrast: Int,
                val solidBackground: Int,
                val sharpness: Int,
                val noGlare: Int,
                val mrzConfidence: Int
            )
        }

        sealed class Failure : Result() {
            object ImageFormat : Failure()
            data class License(val reason: String) : Failure()
        }
    }

    /**
     * The context is held weakly, so the analyzer alone does not keep it from being collected.
     * Once it is gone, isAligned treats every frame as aligned.
     */
    private val contextRef = WeakReference(context)
    private val iqaAnalyzer = DocumentIqaAnalyzer(settings, true)
    /**
     * analyze adds a different event string to this session for each kind of failure.
     */
    private val session = MibiData.bindSession()
    private var licenseError: String? = null
    private var licenseExpired = false

    /**
     * A license that can't be parsed becomes a stored error. An expired one is only flagged on
     * each result.
     */
    init {
        try {
            licenseExpired = LicenseUtil.isExpired(license)
        } catch (e: LicenseException) {
            licenseError = e.message
        }
    }

    fun analyze(frame: Frame): Result {
        licenseError?.let {
            session.addUxpEvent("EDALF")
            return Result.Failure.License(it)
        }
        val gray = toGray(frame) ?: return Result.Failure.ImageFormat.also { session.addUxpEvent("EDAIF") }
        // The frame's dimensions are applied to the gray bytes, so the bytes must hold at least
        // width times height values.
        val results = measure(gray, frame.imageSize.width, frame.imageSize.height)
        // Alignment is read from the device again for each frame, so turning the device changes
        // the result from the next frame on.
        val iqa = iqaAnalyzer.analyze(results, isAligned(frame.rotationDegrees))
        return Result.Processed(
            iqa.passedDocumentChecks,
            iqa.skippedDocumentChecks,
            results.toIqasResult(),
            iqa.fourCorners,
            iqa.glareCorners,
            iqa.extractedData,
            licenseExpired
        )
    }

    /**
     * Nothing native is held; the analyzer only drops its context.
     */
    fun release() {
        contextRef.clear()
    }

    private fun isAligned(rotationDegrees: Int): Boolean {
        val context = contextRef.get() ?: return true
        val deviceOrientation = OrientationUtil.getDeviceCurrentBasicOrientation(context)
        return OrientationUtil.isDocumentAlignedWithImage(
            deviceOrientation, settings.getOrientation(deviceOrientation), rotationDegrees
        )
    }

    private fun measure(gray: ByteArray, width: Int, height: Int): CoreFlowIqaResults {
        // Sampling every step-th pixel keeps the grid small: a 1920x1080 frame gives step 6 and a
        // 320x180 grid. Frames up to 639 px on their longer side are sampled at every pixel.
        val step = maxOf(1, maxOf(width, height) / 320)
        val gridWidth = width / step
        val gridHeight = height / step
        // Grid cell i holds pixel (x*step, y*step). The mask turns Kotlin's signed bytes into
        // 0..255.
        val grid = IntArray(gridWidth * gridHeight) { i ->
            gray[(i / gridWidth) * step * width + (i % gridWidth) * step].toInt() and 0xFF
        }
        val threshold = otsuThreshold(grid)
        // Cells brighter than the threshold are document candidates, so a light document on a
        // darker background is assumed.
        val document = largestComponent(grid, gridWidth, gridHeight) { it > threshold }
        val documentPixels = document.map { grid[it] }
        // The background is every cell at or below the threshold across the whole grid. Bright
        // cells outside the largest region count as neither document nor background.
        val backgroundPixels = grid.indices.filter { grid[it] <= threshold }.map { grid[it] }
        // The average of an empty list is NaN, so an empty set counts as 0.
        val documentMean = documentPixels.average().takeUnless { it.isNaN() } ?: 0.0
        val backgroundMean = backgroundPixels.average().takeUnless { it.isNaN() } ?: 0.0
        // A document mean of 200 over a background mean of 100 gives about 392.
        val step1000 = (documentMean - backgroundMean) * 1000 / 255

        // Corners: the component's extreme points along the two diagonals
        val points = document.map { Point((it % gridWidth) * step + step / 2, (it / gridWidth) * step + step / 2) }
        // Points are cell centres in pixels. Smallest x+y is top left, largest x−y is top right,
        // largest x+y is bottom right, and smallest x−y is bottom left, the order
        // CoreFlowIqaResults documents. With no document, all four corners are (0,0).
        val corners = if (points.isEmpty()) Array(4) { Point(0, 0) } else arrayOf(
            points.minBy { it.x + it.y }, points.maxBy { it.x - it.y },
            points.maxBy { it.x + it.y }, points.minBy { it.x - it.y }
        )
        // The shoelace area in pixels divided by step squared gives grid cells, the same unit as
        // document.size.
        val quadArea = quadArea(corners) / (step * step)
        // The document must cover at least 2% of the grid and the background at least 1%, with
        // contrast of at least 60 and a quad of non-zero area. On a 320x180 grid that means 1152
        // and 576 cells.
        val found = document.size >= grid.size / 50 && backgroundPixels.size >= grid.size / 100 && step1000 >= 60 && quadArea > 0
        // A filled rectangle scores about 1000, and a region covering 60% of its quad scores 600.
        // The cap keeps rounding from giving more than 1000.
        val cornerConfidence = if (found) (1000 * minOf(1.0, document.size / quadArea)).roundToInt() else 0

        // Vertical distances are also divided by the width. A corner 20 px from the top of a 1000
        // px wide frame gives 20.
        val padding = corners.minOf { minOf(it.x, it.y, width - 1 - it.x, height - 1 - it.y) } * 1000 / width
        // Top and bottom edges of 700 and 660 px on a 1000 px wide frame give 680.
        val horizontalFill = ((distance(corners[0], corners[1]) + distance(corners[3], corners[2])) / 2 * 1000 / width).roundToInt()
        // The edges run top, right, bottom and left, each as a direction in degrees between −180
        // and 180.
        val edgeAngles = (0..3).map { angle(corners[it], corners[(it + 1) % 4]) }
        // Only the top edge is used, folded so that both 0 and 90 count as level: 5° gives 5, and
        // 87° gives 3.
        val rotation = abs(edgeAngles[0]).let { minOf(it, abs(90 - it)) }.roundToInt()
        // Skew is the worst departure from a right angle between adjacent edges. Folding by 180
        // lets opposite directions compare: 0° and 95° give 5, and 180° against −90° gives 0.
        val skew = (0..3).maxOf { abs(abs(edgeAngles[it] - edgeAngles[(it + 1) % 4]) - 90).let { d -> minOf(d, abs(d - 180)) } }.roundToInt()
        // This is the standard deviation of the background's grey levels. maxOf keeps the divisor
        // at least 1 when there is no background.
        val backgroundSpread = sqrt(backgroundPixels.sumOf { (it - backgroundMean) * (it - backgroundMean) } / maxOf(1, backgroundPixels.size))

        // Glare is found on grid cells, so its box has grid resolution.
        val glare = glare(document, grid, gridWidth, step, documentPixels)
        // Brightness and sharpness stay at Int.MIN_VALUE unless a document was found. Contrast and
        // background confidence are clamped at 0. Background confidence reaches 0 at a spread of
        // 64 grey levels.
        return CoreFlowIqaResults(
            fourCornerConfidence = cornerConfidence,
            fourCorners = corners,
            glareBoundingBox = glare.second,
            padding = padding,
            horizontalFill = horizontalFill,
            skewAngle = skew,
            rotationAngle = rotation,
            brightness = if (found) (documentMean * 1000 / 255).roundToInt() else Int.MIN_VALUE,
            contrastConfidence = maxOf(0, step1000.roundToInt()),
            solidBackgroundConfidence = maxOf(0, (1000 - backgroundSpread * 1000 / 64).roundToInt()),
            sharpness = if (found) sharpness(gray, width, document, gridWidth, step, documentMean - backgroundMean) else Int.MIN_VALUE,
            noGlareConfidence = glare.first,
            mrzConfidence = 0,
            documentOcr = BaseDocument.None
        )
    }

    /**
     * Threshold that best splits the values into a dark and a light class (Otsu's method).
     */
    private fun otsuThreshold(values: IntArray): Int {
        // This is a histogram over the 256 grey levels. Values outside 0..255 would fail here,
        // which the masking in measure prevents.
        val histogram = IntArray(256).also { h -> values.forEach { h[it]++ } }
        val total = values.size.toDouble()
        val sum = histogram.indices.sumOf { it.toDouble() * histogram[it] }
        var darkCount = 0.0
        var darkSum = 0.0
        var best = 0.0
        var threshold = 0
        // Each t splits the levels into 0..t and t+1..255. t = 255 is left out because the light
        // class would be empty.
        for (t in 0 until 255) {
            darkCount += histogram[t]
            darkSum += t.toDouble() * histogram[t]
            val lightCount = total - darkCount
            // A split with an empty class is skipped. If every value is equal, no split qualifies
            // and 0 is returned.
            if (darkCount == 0.0 || lightCount == 0.0) continue
            // This is the between-class variance up to a constant factor. The strict comparison
            // keeps the lowest t among ties.
            val between = darkCount * lightCount * (darkSum / darkCount - (sum - darkSum) / lightCount).let { it * it }
            if (between > best) {
                best = between
                threshold = t
            }
        }
        return threshold
    }

    /**
     * A breadth-first fill over 4-connected cells that pass inside. Each cell is labelled once, so
     * the work grows linearly with the grid. Among equal sizes, the component found first in row
     * order is kept.
     */
    private fun largestComponent(grid: IntArray, gridWidth: Int, gridHeight: Int, inside: (Int) -> Boolean): List<Int> {
        val label = IntArray(grid.size)
        var best = emptyList<Int>()
        for (start in grid.indices) {
            if (label[start] != 0 || !inside(grid[start])) continue
            val component = ArrayList<Int>()
            val queue = ArrayDeque(listOf(start))
            label[start] = 1
            while (queue.isNotEmpty()) {
                val i = queue.removeFirst()
                component.add(i)
                val x = i % gridWidth
                val y = i / gridWidth
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    val n = ny * gridWidth + nx
                    // n is computed before the bounds test, but && checks the bounds before
                    // reading label[n]. Without that order, x = −1 would wrap onto the previous
                    // row.
                    if (nx in 0 until gridWidth && ny in 0 until gridHeight && label[n] == 0 && inside(grid[n])) {
                        label[n] = 1
                        queue.add(n)
                    }
                }
            }
            if (component.size > best.size) best = component
        }
        return best
    }

    /**
     * Median, over the rows the document crosses, of the steepest one-pixel step in the row,
     * against the step between background and document: 1000 for a crisp edge, less the wider
     * the edge is blurred.
     */
    private fun sharpness(gray: ByteArray, width: Int, document: List<Int>, gridWidth: Int, step: Int, contrast: Double): Int {
        // A document no brighter than its background gives 0, which avoids dividing by zero or
        // returning a negative value.
        if (contrast <= 0) return 0
        // These are full-resolution rows at the grid's row positions. Each whole row is searched,
        // background included, so the document's side edges are among the steps compared.
        val rows = document.map { (it / gridWidth) * step }.distinct()
        val steepest = rows.map { y ->
            (1 until width).maxOf { x -> abs((gray[y * width + x].toInt() and 0xFF) - (gray[y * width + x - 1].toInt() and 0xFF)) }
        }.sorted()
        // measure calls this only when a document was found, so the list is never empty. A step
        // equal to the contrast gives 1000, and one a third of it gives about 333.
        return minOf(1000, (steepest[steepest.size / 2] * 1000 / contrast).roundToInt())
    }

    /**
     * Share of the document's pixels that are blown out, near white and above the document's own
     * level (its median), on a 0 to 1000 scale where 1000 means none, with the box around them.
     */
    private fun glare(document: List<Int>, grid: IntArray, gridWidth: Int, step: Int, documentPixels: List<Int>): Pair<Int, Array<Point>> {
        val none = arrayOf(Point(0, 0), Point(0, 0))
        // With no document pixels, glare is reported as not measured.
        if (documentPixels.isEmpty()) return Int.MIN_VALUE to none
        // The glare level is 10 above the document's median but never below 250. A median of 200
        // gives 250, and 245 gives 255.
        val level = maxOf(250, documentPixels.sorted()[documentPixels.size / 2] + 10)
        val glare = document.filter { grid[it] >= level }
        if (glare.isEmpty()) return 1000 to none
        val xs = glare.map { (it % gridWidth) * step }
        val ys = glare.map { (it / gridWidth) * step }
        // 3% of the document's cells in glare gives 700, and 10% or more gives 0.
        val confidence = maxOf(0, 1000 - glare.size * 10_000 / document.size)
        // The box is in pixels, and its far corner reaches the end of the last glare cell.
        return confidence to arrayOf(Point(xs.min(), ys.min()), Point(xs.max() + step - 1, ys.max() + step - 1))
    }

    /**
     * The shoelace formula for the quad in corner order, halved and made positive.
     */
    private fun quadArea(c: Array<Point>): Double =
        abs((0..3).sumOf { c[it].x.toDouble() * c[(it + 1) % 4].y - c[(it + 1) % 4].x.toDouble() * c[it].y }) / 2

    private fun distance(a: Point, b: Point): Double = Math.hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble())

    private fun angle(a: Point, b: Point): Double = Math.toDegrees(atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble()))

    /**
     * The fields are copied in the order the constructor takes them, since the arguments are
     * positional.
     */
    private fun CoreFlowIqaResults.toIqasResult() = Result.Processed.DocumentIqasResult(
        fourCornerConfidence, padding, horizontalFill, skewAngle, rotationAngle, brightness,
        contrastConfidence, solidBackgroundConfidence, sharpness, noGlareConfidence, mrzConfidence
    )
}

/** A frame's luminance bytes (one per pixel), or null for a format that isn't read. */
internal fun toGray(frame: Frame): ByteArray? = when (frame.imageFormat) {
    // NV21 begins with a full-size Y plane. measure never indexes past width times height, so the
    // chroma bytes are not read.
    ImageFormat.NV21 -> frame.imageBytes
    ImageFormat.JPEG -> FrameUtil.decodeJpgFrame(frame.imageBytes, true)?.imageBytes
    // A failed conversion gives null, which analyze reports as an image-format failure.
    ColorSpace.RGBA.value -> FrameUtil.rgbaFrameToGrayscale(frame)?.imageBytes
    ColorSpace.GRAY.value -> frame.imageBytes
    else -> null
}
