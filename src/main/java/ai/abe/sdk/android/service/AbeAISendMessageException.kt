/*
 * Reports a failed send, appending the server's error text only when present.
 */
package ai.abe.sdk.android.service

import ai.abe.sdk.android.service.model.AbeAIResponseError

internal class AbeAISendMessageException(abeAIError: AbeAIResponseError?) :
        AbeAIServiceException("Failed to send message. ${abeAIError?.error ?: ""}")
