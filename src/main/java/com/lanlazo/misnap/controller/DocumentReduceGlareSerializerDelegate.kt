/*
 * Supplies, when invoked, a serializer for the REDUCE_GLARE document action singleton, which
 * carries no properties to encode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentReduceGlareSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Decoding reads an empty structure and hands back this same object, never a copy.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.REDUCE_GLARE",
        MiSnapController.FeedbackResult.UserAction.Document.REDUCE_GLARE,
        emptyArray()
    )
}
