/*
 * Provides a serializer for the TOO_CLOSE document action object, created through the library's
 * internal ObjectSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentTooCloseSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Decoding yields this exact singleton, so identity checks against TOO_CLOSE still hold
     * afterwards.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_CLOSE",
        MiSnapController.FeedbackResult.UserAction.Document.TOO_CLOSE,
        emptyArray()
    )
}
