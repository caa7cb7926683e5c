/*
 * Holds one emoji entry, whose name hyphenates its description: "grinning face" gives
 * "grinning-face".
 */
package ai.abe.sdk.android.view.emojis

data class Emoji(
    val emoji: String,
    val description: String,
    val category: String,
    val aliases: List<String>
) {
    val name: String
        get() {
            return description.replace(' ', '-')
        }
}
