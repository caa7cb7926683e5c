/*
 * Supplies the polymorphic serializer for the sealed Document feedback type, registering thirteen
 * singleton subclasses, from NOT_FOUND through HOLD_STILL, each with its own ObjectSerializer.
 * Encoding a Document value looks up the serializer for its runtime class and writes that
 * subclass's serial name as a type tag with an empty body. Decoding reads the tag and returns the
 * matching singleton instance. Nothing is cached here, so each call of the delegate builds a fresh
 * serializer with fresh subclass serializers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

// ObjectSerializer and the annotation-taking constructors are published-internal serialization API.
internal object DocumentSealedSerializerDelegate :
    () -> KSerializer<MiSnapController.FeedbackResult.UserAction.Document> {
    /**
     * The class array and the serializer array are matched by index, so a new Document subclass
     * has to be added to both at the same position, or the pairing breaks. For example, with a
     * default Json instance, HOLD_STILL encodes as an object whose type field holds the HOLD_STILL
     * serial name and nothing else, and decoding that text returns HOLD_STILL itself. Serial names
     * must stay distinct and unchanged, because encoded data identifies the subclass only by that
     * string, and an unregistered name makes decoding fail.
     */
    override fun invoke(): KSerializer<MiSnapController.FeedbackResult.UserAction.Document> =
            SealedClassSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document",
                com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document::class,
                arrayOf(com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.NOT_FOUND::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.MRZ_NOT_FOUND::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.STRAIGHTEN::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_FAR::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_CLOSE::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_DARK::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_BRIGHT::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.REDUCE_GLARE::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_DARK_BACKGROUND::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_PLAIN_BACKGROUND::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.WRONG_DOCUMENT::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.PRESS_MANUAL_BUTTON::class, com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.HOLD_STILL::class),
                arrayOf(
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.NOT_FOUND",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.NOT_FOUND,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.MRZ_NOT_FOUND",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.MRZ_NOT_FOUND,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.STRAIGHTEN",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.STRAIGHTEN,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_FAR",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_FAR,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_CLOSE",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_CLOSE,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_DARK",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_DARK,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_BRIGHT",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_BRIGHT,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.REDUCE_GLARE",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.REDUCE_GLARE,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_DARK_BACKGROUND",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_DARK_BACKGROUND,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_PLAIN_BACKGROUND",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_PLAIN_BACKGROUND,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.WRONG_DOCUMENT",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.WRONG_DOCUMENT,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.PRESS_MANUAL_BUTTON",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.PRESS_MANUAL_BUTTON,
                        arrayOf<Annotation>()
                    ),
                    ObjectSerializer(
                        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.HOLD_STILL",
                        com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.HOLD_STILL,
                        arrayOf<Annotation>()
                    )
                ),
                arrayOf<Annotation>()
            )
}
