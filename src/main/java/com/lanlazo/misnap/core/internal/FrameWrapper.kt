/*
 * Presents an in-memory byte array plus size, format and rotation as a Frame, whose close does
 * nothing, since it holds no external resource.
 */
package com.lanlazo.misnap.core.internal

import android.util.Size
import com.lanlazo.misnap.core.Frame

internal data class FrameWrapper(
    override val imageSize: Size,
    override val imageFormat: Int,
    override val rotationDegrees: Int,
    override val imageBytes: ByteArray
) : Frame {

    override fun close() {
    }
}
