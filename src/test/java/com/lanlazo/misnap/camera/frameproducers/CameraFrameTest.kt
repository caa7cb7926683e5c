/*
 * Checks that ImageProxy.toFrame turns a YUV_420_888 camera image into an NV21 Frame. The image
 * has padded luma rows and interleaved chroma planes. The frame keeps the image's size and
 * rotation, and closing the frame closes the underlying image.
 */
package com.lanlazo.misnap.camera.frameproducers

import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Size
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class CameraFrameTest {
    /**
     * Each getBuffer call wraps a fresh buffer, so every read starts at position 0.
     */
    private fun plane(rowStride: Int, pixelStride: Int, vararg bytes: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(ByteArray(bytes.size) { bytes[it].toByte() })
    }

    @Test
    fun cameraImageBecomesAnNv21Frame() {
        var closed = false
        // 4x2 YUV_420_888 with padded rows and interleaved chroma, as cameras give it
        val image = object : ImageProxy {
            override fun close() { closed = true }
            override fun getCropRect() = Rect(0, 0, 4, 2)
            override fun setCropRect(rect: Rect?) = Unit
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 4
            override fun getHeight() = 2
            // The Y plane has a row stride of 6 for a width of 4, so two padding bytes follow each
            // row. The U and V planes have a pixel stride of 2, so their samples interleave.
            override fun getPlanes() = arrayOf(
                plane(6, 1, 1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0),
                plane(4, 2, 20, 30, 21, 31), // U
                plane(4, 2, 30, 20, 31, 21)) // V
            override fun getImage() = null
            override fun getImageInfo() = object : ImageInfo {
                override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
                override fun getTimestamp() = 0L
                override fun getRotationDegrees() = 270
                override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
            }
        }
        val frame = image.toFrame()

        assertEquals(Size(4, 2), frame.imageSize)
        assertEquals(ImageFormat.NV21, frame.imageFormat)
        assertEquals(270, frame.rotationDegrees)
        // The NV21 layout puts the eight Y bytes first, then V and U alternating: V0=30, U0=20,
        // V1=31, U1=21, which gives 12 bytes for 4x2.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21), frame.imageBytes)
        frame.close()
        // Closing the frame must reach the ImageProxy's close.
        assertEquals(true, closed)
    }
}
