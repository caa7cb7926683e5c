package com.lanlazo.misnap.core

import android.util.Size

/**
 * One image handed to the analyzers: its size, its format (an [android.graphics.ImageFormat] or a
 * [ColorSpace] value), the clockwise rotation that makes it upright, and its bytes.
 */
interface Frame {
    val imageSize: Size
    /**
     * Compare it against ColorSpace values as well: GRAY is 1 and RGBA is 2.
     */
    val imageFormat: Int
    val rotationDegrees: Int
    val imageBytes: ByteArray

    /**
     * Releases whatever holds the frame's bytes.
     */
    fun close()
}
