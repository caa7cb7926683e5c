/*
 * Converts camera frames into ML Kit InputImage objects. NV21 bytes are handed to ML Kit directly.
 * JPEG, RGBA and grayscale frames are rebuilt as an ARGB_8888 bitmap before wrapping, and any
 * other format yields null.
 */
package com.lanlazo.misnap.face

import android.graphics.Bitmap
import android.graphics.ImageFormat

import com.google.mlkit.vision.common.InputImage
import com.lanlazo.misnap.core.ColorSpace
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil

import java.nio.ByteBuffer

private fun createBitmapInputImage(frame: Frame): InputImage? {
    val processedFrame = if (frame.imageFormat == ImageFormat.JPEG) {
        FrameUtil.decodeJpgFrame(frame.imageBytes)
    } else {
        frame
    }

    return if (processedFrame != null) {
        // copyPixelsFromBuffer reads four bytes per pixel into this ARGB_8888 bitmap and throws if
        // the buffer is too short, so grayscale frames go through grayscaleFrameToRgba first.
        val frameCopy = Bitmap.createBitmap(
                frame.imageSize.width, frame.imageSize.height, Bitmap.Config.ARGB_8888)

        val inputBytes = if (processedFrame.imageFormat == ColorSpace.GRAY.value) {
            FrameUtil.grayscaleFrameToRgba(processedFrame)
        } else {
            processedFrame.imageBytes
        }

        frameCopy.copyPixelsFromBuffer(ByteBuffer.wrap(inputBytes))
        InputImage.fromBitmap(frameCopy, frame.rotationDegrees)
    } else {
        null
    }
}

fun Frame.toInputImage(): InputImage? {
    return when (imageFormat) {
        ImageFormat.NV21 -> InputImage.fromByteArray(imageBytes, imageSize.width, imageSize.height, rotationDegrees, imageFormat)
        ImageFormat.JPEG,
        ColorSpace.RGBA.value,
        ColorSpace.GRAY.value -> createBitmapInputImage(this)
        else -> null
    }
}
