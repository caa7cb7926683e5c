/*
 * Supplies, as a function object, the serializer for the Document HOLD_STILL singleton, calling
 * ObjectSerializer under the file-level visibility suppression.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

// ObjectSerializer is published-internal serialization API.
internal object DocumentHoldStillSerializerDelegate :
    () -> KSerializer<MiSnapController.FeedbackResult.UserAction.Document.HOLD_STILL> {
    /**
     * Each call builds a new serializer. Its serial name matches the HOLD_STILL entry registered
     * in the sealed Document serializer.
     */
    override fun invoke(): KSerializer<MiSnapController.FeedbackResult.UserAction.Document.HOLD_STILL> =
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.HOLD_STILL",
                com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.HOLD_STILL,
                arrayOf<Annotation>()
            )
}
