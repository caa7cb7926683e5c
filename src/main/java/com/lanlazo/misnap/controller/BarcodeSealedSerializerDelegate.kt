/*
 * Supplies the polymorphic serializer for the sealed Barcode type, whose only registered subclass
 * is NOT_FOUND. Encoding tags each value with its subclass serial name, and decoding reads that
 * name back to choose the subclass serializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

// ObjectSerializer and the annotation-taking constructors are published-internal serialization API.
internal object BarcodeSealedSerializerDelegate :
    () -> KSerializer<MiSnapController.FeedbackResult.UserAction.Barcode> {
    /**
     * Subclass classes and serializers are paired by array position, so both arrays must keep the
     * same length and order. A serial name not registered here makes decoding fail. The NOT_FOUND
     * name matches the one in the standalone NOT_FOUND delegate.
     */
    override fun invoke(): KSerializer<MiSnapController.FeedbackResult.UserAction.Barcode> =
            SealedClassSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Barcode",
                com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Barcode::class,
                arrayOf(com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Barcode.NOT_FOUND::class),
                arrayOf(
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Barcode.NOT_FOUND",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Barcode.NOT_FOUND,
                        arrayOf<Annotation>()
                    )
                ),
                arrayOf<Annotation>()
            )
}
