/*
 * Holds two string key constants, each equal to its own name.
 */
package ai.abe.sdk.android.abe

object AbeAIConstants {
    const val ABE_AI_ERROR = "ABE_AI_ERROR"
    const val ABE_AI_USER = "ABE_AI_USER"
}
