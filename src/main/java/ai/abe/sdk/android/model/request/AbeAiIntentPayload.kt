/*
 * Carries the intent as a plain string, not an AbeAiIntent constant.
 */
package ai.abe.sdk.android.model.request

data class AbeAiIntentPayload(val intent: String)
