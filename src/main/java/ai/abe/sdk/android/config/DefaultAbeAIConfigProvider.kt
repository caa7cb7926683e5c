/*
 * Reads abeai_config.properties from the app assets once, during construction, and turns its
 * entries into typed configuration values. The init block loads the file, calls
 * assertRequiredProperties on it, and then assigns every property, falling back to a string
 * resource, a bundled drawable or STATIC where an entry is missing or unusable. A failure to open
 * or parse the file surfaces as MissingAbeAiPropertiesFileException, so construction either sets
 * every value or throws.
 */
package ai.abe.sdk.android.config

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.config.AbeAIProperty.*
import ai.abe.sdk.android.fallbackIfNullOrBlank
import ai.abe.sdk.android.getDrawableIdOr

import android.content.Context
import android.content.res.AssetManager

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import java.util.Properties

class DefaultAbeAIConfigProvider(
    context: Context,
    private val assets: AssetManager,
) : AbeAIConfigProvider {

    companion object {
        private const val ABE_AI_CONFIG_FILE = "abeai_config.properties"
    }

    override val channelConnectorBaseUrl: String
    override val channelConnectorVerifyToken: String
    override val channelConnectorChannelId: String
    override val vfaTitle: String
    override val vfaNickname: String
    override val vfaTypingIndicatorDelayMillis: Long
    @DrawableRes
    override val logoImageId: Int
    @ColorInt
    override val unreadBackgroundColor: Int
    @ColorInt
    override val unreadFontColor: Int
    @ColorInt
    override val inputFocusedBorderColor: Int
    override val featureNameWithinMessageEnabled: Boolean
    @ColorInt
    override val userNameWithinMessageColor: Int
    @ColorInt
    override val vfaNameWithinMessageColor: Int
    @ColorInt
    override val agentNameWithinMessageColor: Int
    override val humanHandoffTitleType: HumanHandoffTitleType
    override val humanHandoffStaticTitle: String
    @ColorInt
    override val typingIndicatorFontColor: Int

    init {
        val properties: Properties = loadPropertiesFile()
        // Runs on the fully loaded file and before any value below is read.
        properties.assertRequiredProperties()

        // Only the base URL goes through getUrl; the verify token and channel id are kept as plain
        // strings.
        channelConnectorBaseUrl = properties.getUrl(CHANNEL_CONNECTOR_BASE_URL)
        channelConnectorVerifyToken = properties.getProperty(CHANNEL_CONNECTOR_VERIFY_TOKEN)
        channelConnectorChannelId = properties.getProperty(CHANNEL_CONNECTOR_CHANNEL_ID)
        vfaTitle = properties.getProperty(VFA_TITLE)
        val defaultVfaNickname = context.getString(R.string.name_in_message_assistant)
        // The nickname falls back to the localized string resource rather than to the enum's
        // default text.
        vfaNickname = properties.getProperty(VFA_NICKNAME).fallbackIfNullOrBlank(defaultVfaNickname)
        // The !! throws NullPointerException if getLong yields null for this key.
        vfaTypingIndicatorDelayMillis = properties.getLong(VFA_TYPING_INDICATOR_DELAY)!!
        // Looks up the drawable named in the file, using launch_icon as the fallback resource id.
        logoImageId = context.getDrawableIdOr(properties.getProperty(LOGO_IMAGE_NAME), R.drawable.launch_icon)
        unreadBackgroundColor = properties.getColor(UNREAD_BACKGROUND_COLOR)
        unreadFontColor = properties.getColor(UNREAD_FONT_COLOR)
        inputFocusedBorderColor = properties.getColor(INPUT_FOCUSED_BORDER_COLOR)
        featureNameWithinMessageEnabled = properties.getBoolean(FEATURE_TOGGLE_NAME_WITHIN_MESSAGE_ENABLED)
        userNameWithinMessageColor = properties.getColor(NAME_WITHIN_MESSAGE_USER_FONT_COLOR)
        vfaNameWithinMessageColor = properties.getColor(NAME_WITHIN_MESSAGE_VFA_FONT_COLOR)
        agentNameWithinMessageColor = properties.getColor(NAME_WITHIN_MESSAGE_AGENT_FONT_COLOR)
        // valueOf is case-sensitive, so a name that matches no constant, such as lowercase
        // "static", throws IllegalArgumentException, which is caught here and becomes STATIC.
        humanHandoffTitleType = try {
            HumanHandoffTitleType.valueOf(properties.getProperty(HUMAN_HANDOFF_TITLE_TYPE))
        } catch (_: IllegalArgumentException) {
            HumanHandoffTitleType.STATIC
        }
        humanHandoffStaticTitle = properties.getProperty(HUMAN_HANDOFF_TITLE_STATIC_VALUE)
        typingIndicatorFontColor = properties.getColor(TYPING_INDICATOR_FONT_COLOR)
    }

    private fun loadPropertiesFile() = try {
        // use closes the asset stream once Properties.load has read it, even when load throws.
        Properties().apply { assets.open(ABE_AI_CONFIG_FILE).use(::load) }
    } catch (ex: Exception) {
        throw MissingAbeAiPropertiesFileException
    }
}
