/*
 * The fixed "INTENT" type lies outside the constructor, so equals and toString ignore it.
 */
package ai.abe.sdk.android.model.request

data class AbeAiIntentMessage(val payload: AbeAiIntentPayload) {
    val type: String = "INTENT"
}
