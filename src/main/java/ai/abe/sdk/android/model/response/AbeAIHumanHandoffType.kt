/*
 * Enumerates two handoff kinds, SALESFORCE and UNKNOWN, as plain enum constants.
 */
package ai.abe.sdk.android.model.response

enum class AbeAIHumanHandoffType {
    SALESFORCE,

    UNKNOWN
}
