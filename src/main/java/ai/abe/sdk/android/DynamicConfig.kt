/*
 * Holds the backend address and channel credentials applied by switchEnvironment.
 */
package ai.abe.sdk.android

data class DynamicConfig(
    val baseUrl : String,
    val channelId : String,
    val verifyToken : String
)
