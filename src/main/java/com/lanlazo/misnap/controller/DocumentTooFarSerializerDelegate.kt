/*
 * Creates, on each invoke, a serializer for the TOO_FAR document action, using the internal
 * ObjectSerializer class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentTooFarSerializerDelegate : () -> KSerializer<Any> {
    /**
     * The serial name passed here is the fully qualified path of the action object.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.TOO_FAR",
        MiSnapController.FeedbackResult.UserAction.Document.TOO_FAR,
        emptyArray()
    )
}
