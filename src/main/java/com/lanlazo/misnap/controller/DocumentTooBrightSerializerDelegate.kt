/*
 * Builds a serializer for the TOO_BRIGHT document action, a fieldless singleton encoded as an
 * empty structure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentTooBrightSerializerDelegate : () -> KSerializer<Any> {
    /**
     * A fresh serializer is created on every call rather than cached in this object.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_BRIGHT",
        MiSnapController.FeedbackResult.UserAction.Document.TOO_BRIGHT,
        emptyArray()
    )
}
