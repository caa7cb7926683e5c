package com.lanlazo.misnap.core

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.annotation.WorkerThread
import com.lanlazo.misnap.core.internal.ImageConverterNativeWrapper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.jvm.JvmStatic

/**
 * Interfaces with native image conversion code.
 */
object FrameUtil {

    /**
     * Bound once when the object initialises; replaced by rebindSession when the current session
     * changes, so later failure events go to the active session.
     */
    private var session = MibiData.bindSession()
    private val converter: ImageConverterNativeWrapper = ImageConverterNativeWrapper()

    @JvmStatic
    val isLibraryLoaded: Boolean = converter.loadLibrary()

    init {
        if (!isLibraryLoaded) {
            // Records a failed native load once, in the session bound at initialisation; every
            // conversion below then takes its fallback branch.
            session.addUxpEvent("EFULL")
        }
    }

    /*
     * Rebind the session if the session has changed
     */
    private fun rebindSession() {
        // Only rebinds and logs when the session is no longer current, so repeated failed calls
        // within one session add no further events.
        if (session.isCurrentSession().not()) {
            session = MibiData.bindSession()
            session.addUxpEvent("EFULL")
        }
    }

    /**
     * Compresses a [Bitmap] to JPEG and recycles the bitmap
     * @param bitmap Image to convert from
     * @param quality is the quality of the output jpg image
     * @return a compressed JPG of the bitmap
     */
    @JvmStatic
    @WorkerThread
    fun bitmapToJpg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // The bitmap is unusable after this call, so callers must not touch it afterwards.
        bitmap.recycle()

        return out.use { it.toByteArray() }
    }

    /**
     * Decodes a frame from a JPEG image to a BPP_32_RGBA Frame or BPP_8_K Frame (depending upon forceGray)
     * @param jpg is the JPEG frame
     * @param forceGray if true will convert to grayscale, if false will convert to RGBA
     * @return A decoded frame in RGBA or grayscale
     */
    @JvmStatic
    @WorkerThread
    @JvmOverloads
    fun decodeJpgFrame(jpg: Frame, forceGray: Boolean = false): Frame? {
        return if (isLibraryLoaded) {
            // Passes the frame's rotation through to the decoder; the ByteArray overload has none
            // to pass.
            converter.decodeJpg(jpg.imageBytes, forceGray, jpg.rotationDegrees)
        } else {
            rebindSession()
            null
        }
    }

    /**
     * Decodes a frame from a JPEG image to a BPP_32_RGBA Frame or BPP_8_K Frame (depending upon forceGray)
     * @param jpg is the JPEG frame
     * @param forceGray if true will convert to grayscale, if false will convert to RGBA
     * @return A decoded frame in RGBA or grayscale
     */
    @JvmStatic
    @WorkerThread
    @JvmOverloads
    fun decodeJpgFrame(jpg: ByteArray, forceGray: Boolean = false): Frame? {
        return if (isLibraryLoaded) {
            converter.decodeJpg(jpg, forceGray)
        } else {
            rebindSession()
            null
        }
    }

    /**
     * Converts a grayscale frame to an RGBA frame in the form of a byte[].
     * @param frame grayscale Frame to be converted.
     * @return the RGBA bytes
     * @throws RuntimeException if frame is not in grayscale format.
     */
    @JvmStatic
    @SuppressLint("UnsafeExperimentalUsageError")
    @WorkerThread
    fun grayscaleFrameToRgba(frame: Frame): ByteArray {
        // Checked before the library test, so a wrong format throws even when native code is
        // missing.
        if (frame.imageFormat != ColorSpace.GRAY.value) {
            throw RuntimeException("Frame must be GRAY")
        }

        return if (isLibraryLoaded) {
            converter.grayscaleToRgba(frame)
        } else {
            rebindSession()
            // Empty result signals that the native library failed to load.
            byteArrayOf()
        }
    }

    /**
     * Converts an RGBA frame to a grayscale frame.
     * @param rgba RGBA frame to be converted.
     * @return The grayscale frame.
     * @throws RuntimeException if frame is not in RGBA color space.
     */
    @JvmStatic
    @SuppressLint("UnsafeExperimentalUsageError")
    @WorkerThread
    fun rgbaFrameToGrayscale(rgba: Frame): Frame? {
        if (rgba.imageFormat != ColorSpace.RGBA.value) {
            throw RuntimeException("Frame must be RGBA")
        }

        return if (isLibraryLoaded) {
            converter.rgbaToGrayscale(rgba)
        } else {
            rebindSession()
            null
        }
    }

    /**
     * @param frame in NV21 image format
     * @param [quality] Hint to the compressor, 0-100. 0 meaning compress for
     * small size and 100 meaning compress for max quality.
     * @return JPEG
     */
    @JvmStatic
    @JvmOverloads
    fun nv21FrameToJpeg(frame: Frame, quality: Int = 100): ByteArray {
        // YuvImage only accepts NV21 or YUY2, and this path does not depend on the native library.
        if (frame.imageFormat != ImageFormat.NV21) {
            throw RuntimeException("Frame must be NV21")
        }

        val yuvImage = YuvImage(frame.imageBytes, ImageFormat.NV21, frame.imageSize.width, frame.imageSize.height, null)
        val output = ByteArrayOutputStream()
        // The crop rectangle covers the whole frame, so nothing is trimmed.
        yuvImage.compressToJpeg(Rect(0, 0, frame.imageSize.width, frame.imageSize.height), quality, output)

        output.use {
            return it.toByteArray()
        }
    }

    /**
     * Rotates a frame `rotationDegrees` degrees CW and applies a compression rate of `quality`. The resultant jpg is returned.
     * @param frame the frame to be rotated and compressed
     * @param rotationDegrees the rotation in degrees
     * @param quality the quality of the jpeg
     * @return The rotated JPG as a ByteArray
     */
    @JvmStatic
    @WorkerThread
    fun rotateAndCompressJpgFrame(frame: Frame, rotationDegrees: Int, quality: Int): ByteArray {
        // Returns an empty array rather than null when native conversion is unavailable, so
        // callers must check for zero length.
        if (!isLibraryLoaded) {
            rebindSession()
            return byteArrayOf()
        }
        // Grayscale frames are expanded to RGBA before filling the ARGB bitmap
        val bitmap = Bitmap.createBitmap(frame.imageSize.width, frame.imageSize.height, Bitmap.Config.ARGB_8888).apply {
            // Grayscale has one byte per pixel while ARGB_8888 needs four, so gray frames are
            // expanded first; copyPixelsFromBuffer throws if the buffer is smaller than the
            // bitmap.
            val decodedBytes = if (frame.imageFormat == ColorSpace.GRAY.value) grayscaleFrameToRgba(frame) else frame.imageBytes
            copyPixelsFromBuffer(ByteBuffer.wrap(decodedBytes))
        }

        val matrix = Matrix().apply {
            postRotate(rotationDegrees.toFloat())
        }

        // The matrix rotates about the origin, but createBitmap with a matrix places the result at
        // its bounds, so a 90 degree turn of a 640x480 frame yields 480x640.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)

        // bitmapToJpg recycles the rotated bitmap; the unrotated one is left for garbage
        // collection.
        return bitmapToJpg(rotated, quality)
    }

    /**
     * Strips channel padding from image channel ByteBuffer
     *
     * ## Description:
     * For each row, removes the row padding of the channel.
     *
     * @param channel               The channel to have padding removed
     * @param width                 Width of the image.
     * @param height                Height of the image.
     * @param padding               Padding of the channel
     * @param pixelStride           Distance between adjacent pixels
     * @return bytes
     */
    @JvmStatic
    @WorkerThread
    fun stripChannelPadding(channel: ByteBuffer, width: Int, height: Int, padding: Int, pixelStride: Int): ByteArray {
        return if (isLibraryLoaded) {
            converter.stripChannelPadding(channel, width, height, padding, pixelStride)
        } else {
            rebindSession()
            byteArrayOf()
        }
    }

    /**
     * Strips channel padding from image channel **array**
     *
     * ## Description:
     * For each row, removes the row padding of the channel.
     *
     * @param channel                The source array
     * @param width                  Width of the image.
     * @param height                 Height of the image.
     * @param padding                Padding of the channel
     * @param pixelStride            Distance between adjacent pixels
     * @param arrayOffset            Offset of the data from index 0 of the array
     * @param arraySize              Number of elements counting from [arrayOffset] to consider in the array
     *
     * @return bytes of channel with zero padding
     */
    @JvmStatic
    @WorkerThread
    fun stripChannelPadding(channel: ByteArray, width: Int, height: Int, padding: Int, pixelStride: Int, arrayOffset: Int, arraySize: Int): ByteArray {
        return if (isLibraryLoaded) {
            converter.stripChannelPadding(channel, width, height, padding, pixelStride, arrayOffset, arraySize)
        } else {
            rebindSession()
            byteArrayOf()
        }
    }

    /**
     * Converts an image format from YUV_12_420_888 3 Plane [FrameImage] to BPP_12_YUV semi planar NV21 byte array
     * @param image as a [FrameImage]
     */
    @JvmStatic
    @WorkerThread
    fun yuv420ToNv21(image: FrameImage): ByteArray {

        // Format is checked before the library test, so a wrong format throws regardless.
        if (image.format != ImageFormat.YUV_420_888) {
            throw RuntimeException("Frame must be YUV420 888")
        }
        return if (isLibraryLoaded) {
            converter.yuv420ToNv21(image)
        } else {
            rebindSession()
            byteArrayOf()
        }
    }

}
