/*
 * Sealed base for service failures, letting a when over subclasses be exhaustive.
 */
package ai.abe.sdk.android.service

internal sealed class AbeAIServiceException(abeAiMessage: String) : Exception(abeAiMessage)
