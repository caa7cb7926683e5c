package com.lanlazo.misnap.core

import android.graphics.ImageFormat

/**
 * Pixel layouts of decoded frames. NV21 keeps its [ImageFormat] value; GRAY (one byte a pixel) and
 * RGBA (four bytes a pixel) use values that no [ImageFormat] constant takes.
 */
enum class ColorSpace(val value: Int) {
    GRAY(1),
    RGBA(2),
    NV21(ImageFormat.NV21);

    companion object {
        /**
         * Reverse lookup by value. Any other format, such as ImageFormat.JPEG, throws instead of
         * returning null.
         */
        @JvmStatic
        fun valueOf(value: Int): ColorSpace =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("No color space for format $value")
    }
}
