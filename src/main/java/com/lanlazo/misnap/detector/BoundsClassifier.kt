package com.lanlazo.misnap.detector

/**
 * Decides whether one cascade's bounding boxes amount to a detection.
 */
internal fun interface BoundsClassifier {
    /**
     * bounds holds one cascade's boxes, one IntArray each. It may be empty.
     */
    fun matches(bounds: Array<IntArray>): Boolean
}
