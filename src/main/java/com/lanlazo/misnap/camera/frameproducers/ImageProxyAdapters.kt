/*
 * Adapts CameraX image and plane proxies to the core FrameImage and Plane interfaces, letting core
 * frame utilities read camera images without CameraX types.
 */
package com.lanlazo.misnap.camera.frameproducers

import androidx.camera.core.ImageProxy
import com.lanlazo.misnap.core.FrameImage
import com.lanlazo.misnap.core.FrameImage.Plane
import java.nio.ByteBuffer

internal fun toFramePlane(planeProxy: ImageProxy.PlaneProxy): Plane =
    object : Plane {
        // The proxy's buffer is referenced, not copied, so it must be read before the ImageProxy
        // is closed.
        override val byteBuffer: ByteBuffer = planeProxy.buffer
        override val rowStride: Int = planeProxy.rowStride
        override val pixelStride: Int = planeProxy.pixelStride
    }

internal fun toFrameImage(imageProxy: ImageProxy): FrameImage =
    object : FrameImage {
        override val format: Int = imageProxy.format
        override val width: Int = imageProxy.width
        override val height: Int = imageProxy.height
        // Planes are wrapped once, keeping the proxy's plane order.
        override val planes: Array<Plane> =
            imageProxy.planes.map { toFramePlane(it) }.toTypedArray()
    }
