/*
 * Supplies a serializer that maps the Face.NOT_FOUND object to its full serial name through the
 * library's internal ObjectSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object FaceNotFoundSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Every invocation returns a fresh serializer that carries no class annotations.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer<Any>(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.NOT_FOUND",
        MiSnapController.FeedbackResult.UserAction.Face.NOT_FOUND,
        arrayOf(),
    )
}
