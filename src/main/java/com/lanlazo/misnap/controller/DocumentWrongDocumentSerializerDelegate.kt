/*
 * Provides a serializer for the WRONG_DOCUMENT document action, reaching the library's internal
 * ObjectSerializer through the file-level suppression.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentWrongDocumentSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Decoding hands back this same singleton, so equality and identity checks keep working.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.WRONG_DOCUMENT",
        MiSnapController.FeedbackResult.UserAction.Document.WRONG_DOCUMENT,
        emptyArray()
    )
}
