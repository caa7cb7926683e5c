/*
 * Supplies a serializer for the face action HOLD_STILL, a singleton written as an empty structure
 * with no fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object FaceHoldStillSerializerDelegate : () -> KSerializer<Any> {
    /**
     * This serial name matches the one used for HOLD_STILL inside the Face sealed serializer.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.HOLD_STILL",
        MiSnapController.FeedbackResult.UserAction.Face.HOLD_STILL,
        emptyArray()
    )
}
