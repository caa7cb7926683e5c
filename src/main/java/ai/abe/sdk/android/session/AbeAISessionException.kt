/*
 * Sealed base of session errors, extending RuntimeException rather than Exception.
 */
package ai.abe.sdk.android.session

internal sealed class AbeAISessionException (abeAiMessage: String): RuntimeException(abeAiMessage)
