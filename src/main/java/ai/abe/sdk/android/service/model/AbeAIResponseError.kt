/*
 * Parsed server error; a null error adds nothing to exception messages.
 */
package ai.abe.sdk.android.service.model

internal data class AbeAIResponseError(
        val error: String?
)
