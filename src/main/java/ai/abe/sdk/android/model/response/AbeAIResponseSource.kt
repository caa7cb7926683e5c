package ai.abe.sdk.android.model.response

/**
 * Source metadata for a response.
 */
data class AbeAIResponseSource(
    val type: AbeAIResponseSourceType? = null,
    val displayName: String? = null,
)
