/*
 * Checks that UserAction serializes polymorphically with a "type" field holding the fully
 * qualified class name. Decoding must return the very same singleton objects, both for a single
 * value and for a mixed list.
 */
package com.lanlazo.misnap.controller

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class UserActionSerializationTest {
    @Test
    fun actionsEncodeAsTheirClassNameAndDecodeToTheSameObjects() {
        val json = Json.encodeToString(UserAction.serializer(), UserAction.Face.SMILE)
        assertEquals("""{"type":"com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.SMILE"}""", json)
        // The Face serializer decodes JSON written by the base serializer back to the same
        // instance.
        assertSame(UserAction.Face.SMILE, Json.decodeFromString(UserAction.Face.serializer(), json))

        val actions = listOf(
            UserAction.NONE, UserAction.Document.NOT_FOUND, UserAction.Document.HOLD_STILL,
            UserAction.Barcode.NOT_FOUND, UserAction.Face.NOT_FOUND, UserAction.Face.HOLD_STILL
        )
        val listSerializer = ListSerializer(UserAction.serializer())
        val decoded = Json.decodeFromString(listSerializer, Json.encodeToString(listSerializer, actions))
        // zip pairs actions by position, and assertSame demands object identity instead of
        // equality.
        actions.zip(decoded).forEach { (action, back) -> assertSame(action, back) }
    }
}
