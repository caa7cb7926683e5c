/*
 * Serves the channel connector base URL, verify token and channel id from the given DynamicConfig,
 * and delegates every other AbeAIConfigProvider member to the default provider.
 */
package ai.abe.sdk.android.config

import ai.abe.sdk.android.DynamicConfig

internal class DynamicAbeAIConfigProvider(
    private val dynamicConfig: DynamicConfig,
    private val defaultConfigProvider: DefaultAbeAIConfigProvider
) : AbeAIConfigProvider by defaultConfigProvider {
    override val channelConnectorBaseUrl: String
        get() = dynamicConfig.baseUrl

    override val channelConnectorVerifyToken: String
        get() = dynamicConfig.verifyToken

    override val channelConnectorChannelId: String
        get() = dynamicConfig.channelId
}
