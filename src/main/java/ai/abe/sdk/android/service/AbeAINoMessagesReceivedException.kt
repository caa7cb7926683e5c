/*
 * Reports a failed poll, appending the server's error text only when present.
 */
package ai.abe.sdk.android.service

import ai.abe.sdk.android.service.model.AbeAIResponseError

internal class AbeAINoMessagesReceivedException(abeAIError: AbeAIResponseError?) :
        AbeAIServiceException("No incoming messages received. ${abeAIError?.error ?: ""}")
