/*
 * Returns, when invoked, a serializer for the USE_PLAIN_BACKGROUND document action object, which
 * has no properties to encode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentUsePlainBackgroundSerializerDelegate : () -> KSerializer<Any> {
    /**
     * The empty array gives the descriptor no class annotations, and the result is typed
     * KSerializer<Any>.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.USE_PLAIN_BACKGROUND",
        MiSnapController.FeedbackResult.UserAction.Document.USE_PLAIN_BACKGROUND,
        emptyArray()
    )
}
