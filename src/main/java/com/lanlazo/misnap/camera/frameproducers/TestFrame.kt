/*
 * Builds a Frame from caller-supplied bytes and metadata instead of a camera image; closing it
 * runs the caller's callback rather than releasing any camera resource.
 */
package com.lanlazo.misnap.camera.frameproducers

import android.util.Size
import com.lanlazo.misnap.core.Frame

/**
 * An injected image as a [Frame]; [closeCallBack] runs when the frame is closed.
 */
internal fun testFrame(imageSize: Size, imageFormat: Int, rotationDegrees: Int, imageBytes: ByteArray,
                       closeCallBack: () -> Unit): Frame =
    TestFrame(imageSize, imageFormat, rotationDegrees, imageBytes, closeCallBack)

private data class TestFrame(
    override val imageSize: Size,
    override val imageFormat: Int,
    override val rotationDegrees: Int,
    override val imageBytes: ByteArray,
    private val closeCallBack: () -> Unit,
) : Frame {
    // The callback runs on every close call, with no guard against repeats.
    override fun close() = closeCallBack()
}
