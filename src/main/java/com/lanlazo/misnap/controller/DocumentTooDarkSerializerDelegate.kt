/*
 * Supplies a serializer for the TOO_DARK document action, a singleton with no fields to write or
 * read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentTooDarkSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Typed as KSerializer<Any>, so callers must cast when a Document-typed serializer is wanted.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_DARK",
        MiSnapController.FeedbackResult.UserAction.Document.TOO_DARK,
        emptyArray()
    )
}
