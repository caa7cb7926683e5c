/*
 * Returns, on invoke, a serializer for the STRAIGHTEN document action, using the internal
 * ObjectSerializer that the suppression makes reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentStraightenSerializerDelegate : () -> KSerializer<Any> {
    /**
     * The first argument becomes the descriptor's serial name; the empty array lists no class
     * annotations.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.STRAIGHTEN",
        MiSnapController.FeedbackResult.UserAction.Document.STRAIGHTEN,
        emptyArray()
    )
}
