/*
 * Loads the emoji entries once from the emojis.json asset, then converts text between emoji
 * characters and their :shortcode: form by replacing one entry at a time.
 */
package ai.abe.sdk.android.view.emojis

import android.content.res.AssetManager
import com.google.gson.Gson
import java.io.InputStreamReader

class EmojiUtil constructor(assets: AssetManager, gson: Gson) {

    private val data: Array<Emoji>? = try {
        assets.open("emojis.json").use { istr ->
            gson.fromJson(InputStreamReader(istr, "UTF-8"), Array<Emoji>::class.java)
        }
    } catch (e: Exception) {
        // If the asset is missing or cannot be parsed, data stays null and each method returns
        // false or its input unchanged.
        null
    }


    fun containsAnEmoji(text: String): Boolean {
        return data?.any {
            text.contains(it.emoji)
        } ?: false
    }

    fun stripEmojis(text: String): String {
        return data?.fold(text) { t, emoji ->
            t.replace(emoji.emoji, ":" + (emoji.aliases.firstOrNull() ?: emoji.name) + ":")
        } ?: text
    }

    fun insertEmojis(text: String): String {
        return data?.fold(text) { t, emoji ->
            (listOf(emoji.name) + emoji.aliases).fold(t) { t2, name ->
                t2.replace(":" + name + ":" , emoji.emoji)
            }
        } ?: text
    }

}
