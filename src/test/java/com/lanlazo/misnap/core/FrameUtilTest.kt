/*
 * Checks FrameUtil's conversions and its format checks. JPEG bytes decode to RGBA or, when forced,
 * to gray. Gray and RGBA convert into each other, and each converter throws on the wrong input
 * format. Gray frames rotate and compress to JPEG. Padded YUV planes are stripped and interleaved
 * into NV21.
 */
package com.lanlazo.misnap.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.util.Size
import com.lanlazo.misnap.core.internal.FrameWrapper
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameUtilTest {

    @Test
    fun decodesJpegToRgbaAndGrayAndConvertsBetweenThem() {
        // A 16x8 bitmap gives 128 pixels, all one red, compressed at quality 95.
        val jpg = FrameUtil.bitmapToJpg(Bitmap.createBitmap(IntArray(128) { Color.rgb(200, 40, 40) }, 16, 8, Bitmap.Config.ARGB_8888), 95)
        // The decoded RGBA frame keeps the wrapper's rotation of 90.
        val rgba = FrameUtil.decodeJpgFrame(FrameWrapper(Size(16, 8), ImageFormat.JPEG, 90, jpg))!!
        assertEquals(ColorSpace.RGBA.value, rgba.imageFormat)
        assertEquals(90, rgba.rotationDegrees)
        // The 8-unit tolerance absorbs JPEG loss in the red and green channels.
        assertEquals(200.0, (rgba.imageBytes[0].toInt() and 0xFF).toDouble(), 8.0)
        assertEquals(40.0, (rgba.imageBytes[1].toInt() and 0xFF).toDouble(), 8.0)

        val gray = FrameUtil.decodeJpgFrame(jpg, forceGray = true)!!
        assertEquals(ColorSpace.GRAY.value, gray.imageFormat)
        // 0.299 R + 0.587 G + 0.114 B
        assertEquals(88.0, (gray.imageBytes[0].toInt() and 0xFF).toDouble(), 8.0)
        // Converting the RGBA frame gives the same gray byte as the forced-gray decode.
        assertEquals(gray.imageBytes[7], FrameUtil.rgbaFrameToGrayscale(rgba)!!.imageBytes[7])
        val back = FrameUtil.grayscaleFrameToRgba(gray)
        // Pixel 5 begins at byte 20 of the RGBA array, so back[20] is its red channel. back[23] is
        // its alpha, 0xFF, which reads as -1 in a signed byte.
        assertEquals(gray.imageBytes[5], back[20])
        assertEquals(-1, back[23].toInt())

        // Bytes that are not a JPEG decode to null instead of throwing.
        assertTrue(FrameUtil.decodeJpgFrame(byteArrayOf(1, 2, 3)) == null)
    }

    @Test
    fun rejectsFramesOfTheWrongFormat() {
        val gray = grayFrame(4, 2) { _, _ -> 0 }
        // Each converter throws when the frame's format differs from the one it expects.
        assertThrows(RuntimeException::class.java) { FrameUtil.rgbaFrameToGrayscale(gray) }
        assertThrows(RuntimeException::class.java) { FrameUtil.nv21FrameToJpeg(gray) }
        val rgba = FrameWrapper(Size(4, 2), ColorSpace.RGBA.value, 0, ByteArray(32))
        assertThrows(RuntimeException::class.java) { FrameUtil.grayscaleFrameToRgba(rgba) }
        assertThrows(RuntimeException::class.java) {
            // An image that reports NV21 instead of YUV_420_888 is refused as well.
            FrameUtil.yuv420ToNv21(object : FrameImage {
                override val format = ImageFormat.NV21
                override val width = 4
                override val height = 2
                override val planes = emptyArray<FrameImage.Plane>()
            })
        }
    }

    @Test
    fun rotatesAndCompressesGrayFrames() {
        val gray = grayFrame(40, 20) { x, _ -> if (x < 20) 0 else 255 }
        // The gray frame is rotated 90 degrees and compressed at quality 90.
        val rotated = FrameUtil.rotateAndCompressJpgFrame(gray, 90, 90)
        val bitmap = BitmapFactory.decodeByteArray(rotated, 0, rotated.size)
        // A 40x20 frame becomes 20x40.
        assertEquals(20, bitmap.width)
        assertEquals(40, bitmap.height)
        // The dark left half turns into the top half
        assertTrue(Color.red(bitmap.getPixel(10, 5)) < 60)
        assertTrue(Color.red(bitmap.getPixel(10, 35)) > 200)
    }

    @Test
    fun stripsPaddingAndInterleavesYuvPlanes() {
        // 3 pixels a row, pixel stride 2, 1 byte of padding after each row
        val channel = byteArrayOf(9, 1, 0, 2, 0, 3, 0, 7, 4, 0, 5, 0, 6, 0, 7)
        // Reading 14 bytes from index 1 skips the leading 9. Each row is 1,0,2,0,3,0 at pixel
        // stride 2, followed by the padding byte 7, so six samples remain.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), FrameUtil.stripChannelPadding(channel, 3, 2, 1, 2, 1, 14))
        // The buffer form takes a slice that already starts past the 9.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6),
            FrameUtil.stripChannelPadding(ByteBuffer.wrap(channel.copyOfRange(1, 15)), 3, 2, 1, 2))

        fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int): FrameImage.Plane = object : FrameImage.Plane {
            override val byteBuffer: ByteBuffer = ByteBuffer.wrap(bytes)
            override val rowStride = rowStride
            override val pixelStride = pixelStride
        }
        val image = object : FrameImage {
            override val format = ImageFormat.YUV_420_888
            override val width = 4
            override val height = 2
            // The chroma buffers end right after their last sample instead of filling a whole row
            // stride of 4.
            override val planes = arrayOf(
                plane(byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8), 6, 1),
                plane(byteArrayOf(20, 0, 21), 4, 2),
                plane(byteArrayOf(30, 0, 31), 4, 2)
            )
        }
        // NV21 puts V before U, so the chroma pairs come out as 30,20 and 31,21 after the eight
        // luma bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21), FrameUtil.yuv420ToNv21(image))
    }
}
