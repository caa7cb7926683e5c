/*
 * Supplies a serializer for the USE_DARK_BACKGROUND document action, a singleton encoded as an
 * empty structure by the library's internal ObjectSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentUseDarkBackgroundSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Every call builds a new serializer, and decoding always returns this one instance.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_DARK_BACKGROUND",
        MiSnapController.FeedbackResult.UserAction.Document.USE_DARK_BACKGROUND,
        emptyArray()
    )
}
