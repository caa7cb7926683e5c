package com.lanlazo.misnap.document.internal

import android.graphics.Point

/**
 * Measurements of one frame, on the scales of the document settings: confidences, brightness,
 * contrast, sharpness and glare from 0 to 1000, padding and fill in thousandths of the image width,
 * angles in degrees. [Int.MIN_VALUE] marks a value that was not measured.
 *
 * @property fourCorners the document's corners: top left, top right, bottom right, bottom left
 * @property glareBoundingBox top-left and bottom-right points of the box around the glare
 */
data class CoreFlowIqaResults(
    val fourCornerConfidence: Int,
    val fourCorners: Array<Point>,
    val glareBoundingBox: Array<Point>,
    val padding: Int,
    val horizontalFill: Int,
    val skewAngle: Int,
    val rotationAngle: Int,
    val brightness: Int,
    val contrastConfidence: Int,
    val solidBackgroundConfidence: Int,
    val sharpness: Int,
    val noGlareConfidence: Int,
    val mrzConfidence: Int,
    val documentOcr: BaseDocument
)
