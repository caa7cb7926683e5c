package ai.abe.sdk.android.model.request

import ai.abe.sdk.android.model.AbeAIUser

/**
 * An outgoing message to send to the backend
 */
data class AbeAiIntentRequest(val message: AbeAiIntentMessage, val user: AbeAIUser? = null)
