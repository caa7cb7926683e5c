package com.lanlazo.misnap.core

/**
 * Image quality requirements of a face capture.
 */
enum class FaceIqaCheck {
    /**
     * The order here is not the feedback order; prioritizedIqaChecks sets that.
     */
    FACE_PRESENT,
    SINGLE_FACE,
    FACE_CLOSE_ENOUGH,
    FACE_WITHIN_BOUNDS,
    GOOD_ANGLE,
    EYES_OPEN
}
