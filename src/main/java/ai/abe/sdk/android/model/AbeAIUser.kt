/*
 * User record; all fields default, so AbeAIUser() is unauthenticated with null names.
 */
package ai.abe.sdk.android.model

data class AbeAIUser(
    val id: String = "",
    val isAuthenticated: Boolean = false,
    val firstName: String? = null,
    val lastName: String? = null,
    val sourceType: String? = null,
    val authenticationData: AbeAIAuthData? = null
)
