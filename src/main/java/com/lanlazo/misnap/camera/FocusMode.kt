package com.lanlazo.misnap.camera

/**
 * The autofocus modes a camera is checked for.
 */
enum class FocusMode {
    AUTO_FOCUS,
    CONTINUOUS_VIDEO_FOCUS,
    CONTINUOUS_PICTURE_FOCUS
}
