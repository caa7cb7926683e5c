package sdk.pendo.io.events

import org.json.JSONArray
import org.json.JSONObject

/** What identifies a screen element; a composable is identified by its tag, which is also its text. */
class IdentificationData {
    private var jetpackComposeModifier: String? = null
    private var text: String? = null

    /**
     * A null tag clears both fields.
     */
    fun setJetPackComposeModifierAndText(tag: String?) {
        jetpackComposeModifier = tag
        text = tag
    }

    /** The element's texts, one string each. */
    fun createRetroElementTexts(): JSONArray = JSONArray().apply { text?.let { put(it) } }

    /**
     * With org.json, null fields are left out of the object.
     */
    fun toJSON(): JSONObject = JSONObject()
        .put("jetpackComposeModifier", jetpackComposeModifier)
        .put("text", text)
}
