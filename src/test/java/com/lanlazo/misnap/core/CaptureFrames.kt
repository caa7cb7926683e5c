package com.lanlazo.misnap.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.util.Base64
import android.util.Size
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.lanlazo.misnap.core.internal.FrameWrapper

/**
 * This is not a real licence. The face analyzer refuses it.
 */
internal val testLicense: String = Base64.encodeToString("test-license".toByteArray(), Base64.NO_WRAP)

/**
 * One byte per pixel, row by row: index i is pixel (i % width, i / width). toByte keeps the low 8
 * bits, so 255 is stored as -1.
 */
internal fun grayFrame(width: Int, height: Int, rotation: Int = 0, pixel: (Int, Int) -> Int): Frame =
    FrameWrapper(Size(width, height), ColorSpace.GRAY.value, rotation,
        ByteArray(width * height) { pixel(it % width, it / width).toByte() })

/**
 * A 640x480 frame with a light 480x320 document (corners (80,80) to (560,400)) on a dark
 * background, [mrzLines] text lines along the document's bottom, blurred across [blur] pixels.
 */
internal fun documentFrame(document: Int = 210, background: Int = 30, blur: Int = 0, mrzLines: Int = 0): Frame {
    val width = 640
    val height = 480
    val pixels = IntArray(width * height) { i ->
        val x = i % width
        val y = i / width
        val line = (0 until mrzLines).any { y in 400 - 40 - it * 28 until 400 - 26 - it * 28 }
        when {
            x !in 80 until 560 || y !in 80 until 400 -> background
            // Inside a line, x / 6 alternates dark and light runs of 6 pixels between x 100 and
            // 539.
            line && x in 100 until 540 && (x / 6) % 2 == 0 -> background
            else -> document
        }
    }
    // Box blur along the rows, which is where sharpness is measured
    val blurred = IntArray(pixels.size) { i ->
        val x = i % width
        (-blur..blur).map { pixels[i - x + (x + it).coerceIn(0, width - 1)] }.average().toInt()
    }
    // blurred averages each pixel over 2 * blur + 1 row neighbours, repeating the edge pixel at
    // row ends. With blur 0 it equals pixels.
    return grayFrame(width, height) { x, y -> blurred[y * width + x] }
}

/**
 * A white 640x480 frame with, when [text] is given, its PDF417 code made by zxing's writer; NV21,
 * or JPEG when [jpeg].
 */
internal fun barcodeFrame(text: String?, jpeg: Boolean = false): Frame {
    val code = text?.let { MultiFormatWriter().encode(it, BarcodeFormat.PDF_417, 500, 250) }
    val gray = IntArray(640 * 480) { i ->
        if (code != null && i % 640 < code.width && i / 640 < code.height && code[i % 640, i / 640]) 0 else 255
    }
    return if (jpeg) {
        val bitmap = Bitmap.createBitmap(IntArray(gray.size) { Color.rgb(gray[it], gray[it], gray[it]) }, 640, 480, Bitmap.Config.ARGB_8888)
        FrameWrapper(Size(640, 480), ImageFormat.JPEG, 0, FrameUtil.bitmapToJpg(bitmap, 95))
    } else {
        // 640 * 480 * 3 / 2 = 460800 bytes. Everything past the 307200 luma bytes is chroma set to
        // 128.
        FrameWrapper(Size(640, 480), ImageFormat.NV21, 0, ByteArray(640 * 480 * 3 / 2) { (gray.getOrNull(it) ?: 128).toByte() })
    }
}
