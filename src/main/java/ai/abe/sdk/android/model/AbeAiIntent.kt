/*
 * Lists three intent names: two conversation initializers and an UNKNOWN case.
 */
package ai.abe.sdk.android.model

enum class AbeAiIntent {
    CONVERSATION_INITIALIZE_EMBEDDED_MOBILE,

    CONVERSATION_INITIALIZE,

    UNKNOWN
}
