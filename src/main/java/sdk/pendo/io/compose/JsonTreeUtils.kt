/*
 * Appends a node at a JSON array's end or sets a key; org.json's put with a null value removes
 * that key.
 */
package sdk.pendo.io.compose

import org.json.JSONArray
import org.json.JSONObject

/** Writes into a scan's JSON tree. */
object JsonTreeUtils {
    @JvmStatic
    fun appendJson(tree: JSONArray, json: JSONObject) {
        tree.put(json)
    }

    @JvmStatic
    fun putValue(json: JSONObject, key: String, value: Any?) {
        json.put(key, value)
    }
}
