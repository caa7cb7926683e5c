/*
 * Converts images between the layouts the analyzers use: JPEG bytes to RGBA or GRAY frames, GRAY
 * and RGBA to each other, padded planes to tight byte arrays, and a three-plane YUV image to NV21.
 * No method keeps state, and each frame built here takes its format from its bytes per pixel.
 */
package com.lanlazo.misnap.core.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import com.lanlazo.misnap.core.ColorSpace
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameImage
import java.nio.ByteBuffer

/**
 * Image conversions behind [com.lanlazo.misnap.core.FrameUtil]. No native converter library
 * exists for them, so they are written here in Kotlin and the "library" is always loaded.
 */
internal class ImageConverterNativeWrapper {

    /**
     * Reports success unconditionally, so callers that check it go on to the conversions below.
     */
    fun loadLibrary(): Boolean = true

    /**
     * Decodes [jpg] to RGBA (four bytes a pixel) or, with [forceGray], to GRAY; the frame keeps
     * [rotationDegrees]. Null when the bytes are no decodable image.
     */
    fun decodeJpg(jpg: ByteArray, forceGray: Boolean, rotationDegrees: Int = 0): Frame? {
        // ARGB_8888 gives getPixels eight bits per channel; an undecodable array yields a null
        // bitmap and so a null frame.
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.size, options) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val rgba = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            // toByte keeps the low eight bits, so each shift picks one channel of the ARGB int:
            // 0xFF336699 becomes 0x33, 0x66, 0x99, 0xFF.
            rgba[i * 4] = (pixels[i] shr 16).toByte()
            rgba[i * 4 + 1] = (pixels[i] shr 8).toByte()
            rgba[i * 4 + 2] = pixels[i].toByte()
            rgba[i * 4 + 3] = (pixels[i] ushr 24).toByte()
        }
        var image = DecodedImage(rgba, bitmap.width, bitmap.height, 4)
        if (forceGray) {
            image = DecodedImage(toGray(image.data), image.width, image.height, 1)
        }
        return image.toFrame(rotationDegrees)
    }

    fun grayscaleToRgba(frame: Frame): ByteArray {
        val gray = frame.imageBytes
        val rgba = ByteArray(gray.size * 4)
        for (i in gray.indices) {
            rgba[i * 4] = gray[i]
            rgba[i * 4 + 1] = gray[i]
            rgba[i * 4 + 2] = gray[i]
            // Alpha is opaque; the output is four times the input length, whatever the frame's
            // declared format.
            rgba[i * 4 + 3] = 0xFF.toByte()
        }
        return rgba
    }

    fun rgbaToGrayscale(frame: Frame): Frame =
        DecodedImage(toGray(frame.imageBytes), frame.imageSize.width, frame.imageSize.height, 1)
            .toFrame(frame.rotationDegrees)

    /**
     * Keeps [width] pixels, [pixelStride] bytes apart, of each of [height] rows; a row's pixels are
     * followed by [padding] bytes. Stops early where the buffer ends.
     */
    fun stripChannelPadding(channel: ByteBuffer, width: Int, height: Int, padding: Int, pixelStride: Int): ByteArray {
        // Reading through a duplicate copies from position to limit without moving the caller's
        // buffer position.
        val bytes = ByteArray(channel.remaining())
        channel.duplicate().get(bytes)
        return stripChannelPadding(bytes, width, height, padding, pixelStride, 0, bytes.size)
    }

    fun stripChannelPadding(channel: ByteArray, width: Int, height: Int, padding: Int, pixelStride: Int, arrayOffset: Int, arraySize: Int): ByteArray {
        // Clamping to the array's length keeps an offset plus size past the end from reading out
        // of bounds.
        val end = minOf(channel.size, arrayOffset + arraySize)
        // Example: width 4, pixelStride 2 and padding 3 give 11-byte rows, so row 1, column 2
        // reads offset + 15.
        val rowLength = width * pixelStride + padding
        val out = ByteArray(width * height)
        var count = 0
        rows@ for (row in 0 until height) {
            for (column in 0 until width) {
                val index = arrayOffset + row * rowLength + column * pixelStride
                if (index >= end) break@rows
                out[count++] = channel[index]
            }
        }
        // A buffer that ran out early yields fewer than width times height bytes.
        return if (count == out.size) out else out.copyOf(count)
    }

    /**
     * Y plane, then V and U interleaved at half resolution in both directions.
     */
    fun yuv420ToNv21(image: FrameImage): ByteArray {
        // Destructuring needs at least three planes, taken as Y, U, V in that order.
        val (yPlane, uPlane, vPlane) = image.planes
        val chromaWidth = image.width / 2
        val chromaHeight = image.height / 2
        // Halving rounds down; 640 by 480 gives 307200 luma plus 153600 chroma bytes, 460800 in
        // all.
        val out = ByteArray(image.width * image.height + chromaWidth * chromaHeight * 2)
        var offset = 0
        for (row in 0 until image.height) {
            for (column in 0 until image.width) {
                out[offset++] = yPlane.byteBuffer.get(row * yPlane.rowStride + column * yPlane.pixelStride)
            }
        }
        for (row in 0 until chromaHeight) {
            for (column in 0 until chromaWidth) {
                // V comes before U in each pair, the order NV21 expects.
                out[offset++] = vPlane.byteBuffer.get(row * vPlane.rowStride + column * vPlane.pixelStride)
                out[offset++] = uPlane.byteBuffer.get(row * uPlane.rowStride + column * uPlane.pixelStride)
            }
        }
        return out
    }

    /**
     * The weights, in thousandths, sum to 1000, so white stays 255; pure red gives 255 times 299
     * over 1000, truncated to 76.
     */
    private fun toGray(rgba: ByteArray): ByteArray = ByteArray(rgba.size / 4) { i ->
        val r = rgba[i * 4].toInt() and 0xFF
        val g = rgba[i * 4 + 1].toInt() and 0xFF
        val b = rgba[i * 4 + 2].toInt() and 0xFF
        ((r * 299 + g * 587 + b * 114) / 1000).toByte()
    }

    private fun DecodedImage.toFrame(rotationDegrees: Int): Frame = FrameWrapper(
        Size(width, height),
        if (bytesPerPixel == 1) ColorSpace.GRAY.value else ColorSpace.RGBA.value,
        rotationDegrees,
        data
    )
}
