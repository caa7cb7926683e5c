/*
 * Reports a failed conversation start, appending server error text only when present.
 */
package ai.abe.sdk.android.service

import ai.abe.sdk.android.service.model.AbeAIResponseError

internal class AbeAIStartConversationException(abeAIError: AbeAIResponseError?) :
        AbeAIServiceException("Failed to start conversation. ${abeAIError?.error ?: ""}")
