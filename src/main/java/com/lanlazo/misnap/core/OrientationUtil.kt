package com.lanlazo.misnap.core

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface

object OrientationUtil {

    /**
     * Degrees the display is turned from the device's natural orientation: 0, 90, 180 or 270.
     */
    @JvmStatic
    fun getDegreeRotationFromNaturalOrientation(context: Context): Float =
        when ((context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY)?.rotation) {
            // A missing default display gives a null rotation, which falls to the else branch and
            // reads as 0.
            Surface.ROTATION_90 -> 90f
            Surface.ROTATION_180 -> 180f
            Surface.ROTATION_270 -> 270f
            else -> 0f
        }

    /**
     * [Configuration.ORIENTATION_PORTRAIT] or [Configuration.ORIENTATION_LANDSCAPE].
     */
    @JvmStatic
    fun getDeviceCurrentBasicOrientation(context: Context): Int =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            // ORIENTATION_SQUARE and ORIENTATION_UNDEFINED also count as portrait.
            Configuration.ORIENTATION_PORTRAIT
        }

    /**
     * Whether the document's long side runs along the image's width.
     *
     * @param deviceOrientation basic orientation of the device
     * @param documentOrientation basic orientation of the document as seen on the screen
     * @param imageRotationDegrees clockwise rotation that turns the image upright for the device's
     * natural (portrait) orientation
     */
    @JvmStatic
    fun isDocumentAlignedWithImage(deviceOrientation: Int, documentOrientation: Int, imageRotationDegrees: Int): Boolean {
        // True when the image width runs horizontally on screen. Example: rotation 90 on a
        // portrait device gives 90 % 180 ≠ 0 and not landscape, so false. The same rotation in
        // landscape gives true, and so does 270.
        val imageWidthHorizontal = (imageRotationDegrees % 180 == 0) xor
            (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
        // A landscape document is aligned when the width runs horizontally, a portrait one when it
        // runs vertically.
        return imageWidthHorizontal == (documentOrientation == Configuration.ORIENTATION_LANDSCAPE)
    }
}
