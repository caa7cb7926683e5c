package ai.abe.sdk.android.model

/**
 * The host app's token for the user, sent with each outbound message.
 */
data class AbeAIAuthData(val token: String)
