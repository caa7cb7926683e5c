/*
 * Contract for every SDK configuration value, filled from a properties file by
 * DefaultAbeAIConfigProvider and chosen at runtime by ConfigModule. Colors are packed color ints
 * and logoImageId is a drawable resource id, as the annotations on their getters mark.
 */
package ai.abe.sdk.android.config

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

interface AbeAIConfigProvider {
    val channelConnectorBaseUrl: String
    val channelConnectorVerifyToken: String
    val channelConnectorChannelId: String
    val vfaTitle: String
    val vfaNickname: String
    val vfaTypingIndicatorDelayMillis: Long
    @get:DrawableRes
    val logoImageId: Int
    @get:ColorInt
    val unreadBackgroundColor: Int
    @get:ColorInt
    val unreadFontColor: Int
    @get:ColorInt
    val inputFocusedBorderColor: Int
    val featureNameWithinMessageEnabled: Boolean
    @get:ColorInt
    val userNameWithinMessageColor: Int
    @get:ColorInt
    val vfaNameWithinMessageColor: Int
    @get:ColorInt
    val agentNameWithinMessageColor: Int
    val humanHandoffTitleType: HumanHandoffTitleType
    val humanHandoffStaticTitle: String
    @get:ColorInt
    val typingIndicatorFontColor: Int
}
