/*
 * Gson adapter that writes an enum as its name and reads strings back by case-insensitive name
 * match.
 */
package ai.abe.sdk.android.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class EnumTypeAdapter<E : Enum<E>>(private val jClass: Class<E>) : TypeAdapter<E>() {
    override fun write(out: JsonWriter, value: E?) {
        // A null value writes nothing at all, not a JSON null.
        if (value != null) {
            out.value(value.name)
        }
    }

    override fun read(`in`: JsonReader): E? {
        val str = `in`.nextString()
        jClass.enumConstants?.let {
            for (value in it) {
                // "unknown" matches UNKNOWN; with no match, the loop ends and null is returned.
                if (value.name.equals(str, ignoreCase = true)) {
                    return value
                }
            }
        }

        return null
    }
}
