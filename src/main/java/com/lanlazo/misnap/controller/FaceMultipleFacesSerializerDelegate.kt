/*
 * Supplies a serializer for the Face.MULTIPLE_FACES object under its full serial name, using the
 * library's internal ObjectSerializer, which the file-level suppression makes reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object FaceMultipleFacesSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Each call builds a new serializer with no class annotations.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer<Any>(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.MULTIPLE_FACES",
        MiSnapController.FeedbackResult.UserAction.Face.MULTIPLE_FACES,
        arrayOf(),
    )
}
