/*
 * Gives a serializer for the NOT_FOUND document action, a singleton that the serializer writes as
 * an empty structure with no fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentNotFoundSerializerDelegate : () -> KSerializer<Any> {
    /**
     * The trailing empty array means the descriptor carries no class annotations.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.NOT_FOUND",
        MiSnapController.FeedbackResult.UserAction.Document.NOT_FOUND,
        emptyArray()
    )
}
