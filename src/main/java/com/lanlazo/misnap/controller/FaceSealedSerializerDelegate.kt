/*
 * Builds the polymorphic serializer for the sealed Face action type by pairing each of its ten
 * object subtypes with an ObjectSerializer for that singleton. The suppression and opt-in let the
 * file use the internal ObjectSerializer and SealedClassSerializer APIs. On encoding, the runtime
 * subclass picks its serializer, whose serial name is written as the type discriminator. On
 * decoding, that name is looked up to return the matching singleton.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.lanlazo.misnap.controller

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

/**
 * Its invoke returns a Face-typed serializer, unlike the single-object delegates, which return
 * KSerializer<Any>.
 */
internal object FaceSealedSerializerDelegate : () -> KSerializer<Face> {
    /**
     * The subclass array and the serializer array are matched by position, so both must list the
     * same ten objects in the same order. The library rejects arrays of unequal length. For
     * example, entry four is TOO_FAR in both arrays. Serial names act as discriminators and must
     * stay distinct, and renaming one stops earlier encoded data from decoding. The final empty
     * array gives no class annotations.
     */
    override fun invoke(): KSerializer<Face> = SealedClassSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face",
        Face::class,
        arrayOf(
            Face.NOT_FOUND::class,
            Face.MULTIPLE_FACES::class,
            Face.STRAIGHTEN::class,
            Face.TOO_FAR::class,
            Face.TOO_CLOSE::class,
            Face.OPEN_EYES::class,
            Face.SMILE::class,
            Face.STOP_SMILE::class,
            Face.PRESS_MANUAL_BUTTON::class,
            Face.HOLD_STILL::class
        ),
        arrayOf(
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.NOT_FOUND",
                Face.NOT_FOUND,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.MULTIPLE_FACES",
                Face.MULTIPLE_FACES,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.STRAIGHTEN",
                Face.STRAIGHTEN,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.TOO_FAR",
                Face.TOO_FAR,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.TOO_CLOSE",
                Face.TOO_CLOSE,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.OPEN_EYES",
                Face.OPEN_EYES,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.SMILE",
                Face.SMILE,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.STOP_SMILE",
                Face.STOP_SMILE,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.PRESS_MANUAL_BUTTON",
                Face.PRESS_MANUAL_BUTTON,
                emptyArray()
            ),
            ObjectSerializer(
                "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.HOLD_STILL",
                Face.HOLD_STILL,
                emptyArray()
            )
        ),
        emptyArray()
    )
}
