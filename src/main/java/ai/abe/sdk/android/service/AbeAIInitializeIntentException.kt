/*
 * Builds the failed-intent message, appending the server's error text only when present.
 */
package ai.abe.sdk.android.service

import ai.abe.sdk.android.service.model.AbeAIResponseError

internal class AbeAIInitializeIntentException(abeAIError: AbeAIResponseError?) :
    AbeAIServiceException("The initialization intent failed. ${abeAIError?.error ?: ""}")
