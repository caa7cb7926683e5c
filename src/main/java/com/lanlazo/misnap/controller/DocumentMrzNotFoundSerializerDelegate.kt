/*
 * Supplies, through invoke, a serializer for the MRZ_NOT_FOUND document action; the suppression
 * lets this file use the library's internal ObjectSerializer class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lanlazo.misnap.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object DocumentMrzNotFoundSerializerDelegate : () -> KSerializer<Any> {
    /**
     * Each call builds a new serializer, and decoding returns the same singleton instance.
     */
    override fun invoke(): KSerializer<Any> = ObjectSerializer(
        "com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Document.MRZ_NOT_FOUND",
        MiSnapController.FeedbackResult.UserAction.Document.MRZ_NOT_FOUND,
        emptyArray()
    )
}
