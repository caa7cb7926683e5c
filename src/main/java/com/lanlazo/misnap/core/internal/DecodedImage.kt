/*
 * Carries one decoded image's raw bytes with its width, height and bytes per pixel.
 */
package com.lanlazo.misnap.core.internal

internal data class DecodedImage(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val bytesPerPixel: Int,
)
