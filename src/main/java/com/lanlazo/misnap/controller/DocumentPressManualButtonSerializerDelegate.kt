/*
 * Produces on demand a serializer for the PRESS_MANUAL_BUTTON document action, built on the
 * library's internal ObjectSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentPressManualButtonSerializerDelegate : () -> KSerializer<Any> {
    /**
     * The result is typed KSerializer<Any>, so it has no compile-time link to the Document type; a
     * new instance is made per call.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.PRESS_MANUAL_BUTTON",
        MiSnapController.FeedbackResult.UserAction.Document.PRESS_MANUAL_BUTTON,
        emptyArray()
    )
}
