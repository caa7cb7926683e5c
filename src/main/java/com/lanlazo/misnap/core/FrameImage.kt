package com.lanlazo.misnap.core

import java.nio.ByteBuffer

/**
 * A multi-plane image, such as a camera's YUV_420_888 image, before conversion.
 */
interface FrameImage {
    val format: Int
    val width: Int
    val height: Int
    val planes: Array<Plane>

    /**
     * One plane's bytes, with the distance between rows and between adjacent pixels.
     */
    interface Plane {
        val byteBuffer: ByteBuffer
        // May exceed width times pixelStride; the extra bytes at the end of a row are padding.
        val rowStride: Int
        // A value of 2 means every other byte of the buffer belongs to this plane.
        val pixelStride: Int
    }
}
