/*
 * Wraps a CameraX ImageProxy as a core Frame. The secondary constructor reads size, rotation and
 * format from the proxy and fills the pixel bytes through frameBytes. The frame keeps the proxy so
 * that close releases it, so each frame must be closed when done.
 */
package com.lanlazo.misnap.camera.frameproducers

import android.graphics.ImageFormat
import android.util.Size
import androidx.camera.core.ImageProxy
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil

/**
 * YUV_420_888 images are adapted to FrameImage before conversion; any other format besides JPEG
 * yields an empty array.
 */
private fun frameBytes(imageProxy: ImageProxy): ByteArray =
    when (imageProxy.format) {
        // get NV21 format from YUV420
        ImageFormat.YUV_420_888 ->
            FrameUtil.yuv420ToNv21(toFrameImage(imageProxy))

        // JPEG: strip the channel padding from the single plane
        ImageFormat.JPEG ->
            FrameUtil.stripChannelPadding(
                imageProxy.planes[0].buffer, imageProxy.width, imageProxy.height, 0, 1
            )

        else -> byteArrayOf()
    }

/**
 * The camera's image as a [Frame], holding the proxy until the frame is closed.
 */
internal fun ImageProxy.toFrame(): Frame = CameraFrame(this)

private data class CameraFrame(
    override val imageSize: Size,
    override val imageFormat: Int,
    override val rotationDegrees: Int,
    override val imageBytes: ByteArray,
    private val imageProxy: ImageProxy?,
) : Frame {
    constructor(imageProxy: ImageProxy) : this(
        imageSize = imageProxy.run { Size(width, height) },
        imageFormat = imageProxy.run {
            // The reported format matches the converted bytes, so a YUV_420_888 image is labelled
            // NV21.
            if(format == ImageFormat.YUV_420_888) ImageFormat.NV21
            else format
        },
        rotationDegrees = imageProxy.imageInfo.rotationDegrees,
        imageBytes = frameBytes(imageProxy),
        imageProxy = imageProxy
    )

    // With a null proxy, close does nothing and returns Unit.
    override fun close() = imageProxy?.close() ?: Unit
}
