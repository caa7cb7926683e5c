// Stand-in for ML Kit's face detection API (com.google.mlkit:face-detection), which no reachable
// registry serves: the called members only. The detector finds faces in the image itself, plainly:
// skin-coloured blobs at least minFaceSize of the image wide, eyes as dark spots in the upper half,
// a smile as a wide dark mouth in the lower part.
package com.google.mlkit.vision.face

import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val smilingProbability: Float?
)

class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val classificationMode: Int,
    val minFaceSize: Float
) {
    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }

    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(performanceMode, classificationMode, minFaceSize)
    }
}

interface FaceDetector {
    fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = PixelFaceDetector(options)
}

/**
 * The performance mode in the options is never read here, so fast and accurate give the same
 * faces; ML Kit uses that mode to trade speed against accuracy.
 */
private class PixelFaceDetector(private val options: FaceDetectorOptions) : FaceDetector {

    /**
     * The task is already complete when it is returned, with either the faces or the exception,
     * whereas ML Kit runs detection on a background executor and completes its task later.
     */
    override fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(detect(upright(image)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The image's pixels turned upright, as (width, height, ARGB pixels). */
    private fun upright(image: InputImage): Triple<Int, Int, IntArray> {
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        val bitmap = image.bitmapInternal
        if (bitmap != null) {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        } else if (image.format == InputImage.IMAGE_FORMAT_NV21) {
            val bytes = image.byteBuffer!!.let { b -> ByteArray(b.remaining()).also { b.duplicate().get(it) } }
            for (y in 0 until height) for (x in 0 until width) {
                val luma = bytes[y * width + x].toInt() and 0xFF
                val chroma = width * height + (y / 2) * width + (x / 2) * 2
                val v = (bytes[chroma].toInt() and 0xFF) - 128
                val u = (bytes[chroma + 1].toInt() and 0xFF) - 128
                pixels[y * width + x] = Color.rgb(
                    (luma + 1.402 * v).toInt().coerceIn(0, 255),
                    (luma - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255),
                    (luma + 1.772 * u).toInt().coerceIn(0, 255)
                )
            }
        } else {
            // YV12 buffers and media images end the task with this exception here, whereas ML Kit
            // detects faces in those formats too.
            throw IllegalArgumentException("Unsupported image format ${image.format}")
        }
        return when (image.rotationDegrees) {
            90 -> Triple(height, width, IntArray(pixels.size) { i -> pixels[(height - 1 - i % height) * width + i / height] })
            180 -> Triple(width, height, pixels.reversedArray())
            270 -> Triple(height, width, IntArray(pixels.size) { i -> pixels[(i % height) * width + width - 1 - i / height] })
            else -> Triple(width, height, pixels)
        }
    }

    private fun luma(pixel: Int) = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000

    private fun isSkin(pixel: Int): Boolean {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - min(g, b) > 15
    }

    private fun detect(image: Triple<Int, Int, IntArray>): List<Face> {
        val (width, height, pixels) = image
        val step = max(1, width / 160)
        val gridWidth = width / step
        val gridHeight = height / step
        val skin = BooleanArray(gridWidth * gridHeight) { isSkin(pixels[(it / gridWidth) * step * width + (it % gridWidth) * step]) }
        val seen = BooleanArray(skin.size)
        val faces = ArrayList<Face>()
        for (start in skin.indices) {
            if (!skin[start] || seen[start]) continue
            var left = gridWidth; var top = gridHeight; var right = 0; var bottom = 0; var count = 0
            val queue = ArrayDeque(listOf(start))
            seen[start] = true
            while (queue.isNotEmpty()) {
                val i = queue.removeFirst()
                val x = i % gridWidth
                val y = i / gridWidth
                left = min(left, x); right = max(right, x); top = min(top, y); bottom = max(bottom, y); count++
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    val n = ny * gridWidth + nx
                    if (nx in 0 until gridWidth && ny in 0 until gridHeight && skin[n] && !seen[n]) {
                        seen[n] = true
                        queue.add(n)
                    }
                }
            }
            val box = Rect(left * step, top * step, (right + 1) * step, (bottom + 1) * step)
            // A face is a solid blob, at least the minimum share of the image wide
            if (box.width() >= options.minFaceSize * width && count * 2 >= (right - left + 1) * (bottom - top + 1)) {
                faces.add(describe(box, width, pixels))
            }
        }
        return faces
    }

    private fun describe(box: Rect, width: Int, pixels: IntArray): Face {
        val skinLuma = luma(pixels[box.centerY() * width + box.centerX()])
        fun region(x0: Double, x1: Double, y0: Double, y1: Double, dark: Double) =
            (box.top + (box.height() * y0).toInt() until box.top + (box.height() * y1).toInt()).flatMap { y ->
                (box.left + (box.width() * x0).toInt() until box.left + (box.width() * x1).toInt())
                    .filter { x -> luma(pixels[y * width + x]) < skinLuma * dark }.map { x -> x to y }
            }
        val leftEye = region(0.1, 0.5, 0.2, 0.5, 0.5)
        val rightEye = region(0.5, 0.9, 0.2, 0.5, 0.5)
        val eyeArea = box.width() * 0.4 * box.height() * 0.3
        fun openness(eye: List<Pair<Int, Int>>) = ((eye.size / eyeArea - 0.01) / 0.05).coerceIn(0.0, 1.0).toFloat()
        val mouth = region(0.25, 0.75, 0.6, 0.85, 0.6)
        val mouthWidth = if (mouth.isEmpty()) 0 else mouth.maxOf { it.first } - mouth.minOf { it.first } + 1
        val smile = ((mouthWidth.toDouble() / box.width() - 0.3) / 0.15).coerceIn(0.0, 1.0).toFloat()

        var roll = 0f
        var yaw = 0f
        var pitch = 0f
        if (leftEye.isNotEmpty() && rightEye.isNotEmpty()) {
            val lx = leftEye.map { it.first }.average(); val ly = leftEye.map { it.second }.average()
            val rx = rightEye.map { it.first }.average(); val ry = rightEye.map { it.second }.average()
            roll = Math.toDegrees(atan2(ry - ly, rx - lx)).toFloat()
            // Eyes off the box's middle mean a turned head; eyes high or low in it a tilted one
            yaw = (((lx + rx) / 2 - box.exactCenterX()) / (box.width() / 2.0) * 60).toFloat()
            pitch = (((ly + ry) / 2 - box.top) / box.height() - 0.35).toFloat() * 90
        }
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        return Face(
            box, pitch, yaw, roll,
            if (classify) openness(leftEye) else null,
            if (classify) openness(rightEye) else null,
            if (classify) smile else null
        )
    }
}
