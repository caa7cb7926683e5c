/*
 * Supplies, through a zero-argument function object, the serializer for the Barcode NOT_FOUND
 * singleton. The file-level suppression lets the code construct ObjectSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

// ObjectSerializer is published-internal serialization API.
internal object BarcodeNotFoundSerializerDelegate :
    () -> KSerializer<MiSnapController.FeedbackResult.UserAction.Barcode.NOT_FOUND> {
    /**
     * Builds a new serializer on each call. It writes NOT_FOUND as an empty structure, and
     * decoding returns that same object instance.
     */
    override fun invoke(): KSerializer<MiSnapController.FeedbackResult.UserAction.Barcode.NOT_FOUND> =
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Barcode.NOT_FOUND",
                com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Barcode.NOT_FOUND,
                arrayOf<Annotation>()
            )
}
