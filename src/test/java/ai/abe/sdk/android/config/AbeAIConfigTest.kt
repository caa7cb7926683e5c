/*
 * Checks configuration loading in three ways. DefaultAbeAIConfigProvider turns the test app's
 * properties asset into typed values. It throws MissingAbeAiPropertiesFileException when the asset
 * manager lacks the file. assertRequiredProperties reports every missing required key in one
 * message, with its wording built from MissingRequiredPropertiesException.ERROR_MESSAGE_BASE.
 */
package ai.abe.sdk.android.config

import android.content.res.Resources
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AbeAIConfigTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun readsHostConfigAsset() {
        // The application's own asset manager holds the properties file of the test build.
        val config = DefaultAbeAIConfigProvider(app, app.assets)

        assertEquals("http://127.0.0.1:58331", config.channelConnectorBaseUrl)
        assertEquals("mobile-channel", config.channelConnectorChannelId)
        assertEquals("Abe", config.vfaNickname)
        assertEquals(1500L, config.vfaTypingIndicatorDelayMillis)
        // Colours come back as ARGB Ints; toInt() wraps the Long literal into the negative Int the
        // getter returns.
        assertEquals(0xFF1565C0.toInt(), config.userNameWithinMessageColor)
        assertEquals(0xFFCF0000.toInt(), config.unreadBackgroundColor)
        assertEquals(HumanHandoffTitleType.AGENT_NAME, config.humanHandoffTitleType)
        assertEquals("Live Agent", config.humanHandoffStaticTitle)
    }

    @Test
    fun missingConfigFileIsReported() {
        assertThrows(MissingAbeAiPropertiesFileException::class.java) {
            // The framework's system assets lack the app's properties file, which triggers the
            // missing-file exception.
            DefaultAbeAIConfigProvider(app, Resources.getSystem().assets)
        }
    }

    @Test
    fun missingRequiredKeysAreNamed() {
        // Four keys are missing or empty here: the verify token is absent and so is the handoff
        // title type. Enabling the name-within-message toggle makes its font colour required, and
        // an empty value counts as missing.
        val properties = Properties().apply {
            setProperty("CHANNEL_CONNECTOR_BASE_URL", "http://127.0.0.1")
            setProperty("CHANNEL_CONNECTOR_CHANNEL_ID", "c")
            setProperty("FEATURE_TOGGLE_NAME_WITHIN_MESSAGE_ENABLED", "true")
            setProperty("NAME_WITHIN_MESSAGE_USER_FONT_COLOR", "")
        }
        val error = assertThrows(MissingRequiredPropertiesException::class.java) { properties.assertRequiredProperties() }
        // All missing keys appear in one message: comma separated, with "and" before the last, in
        // the order shown.
        assertEquals(
            MissingRequiredPropertiesException.ERROR_MESSAGE_BASE.format(
                "CHANNEL_CONNECTOR_VERIFY_TOKEN, NAME_WITHIN_MESSAGE_USER_FONT_COLOR, and HUMAN_HANDOFF_TITLE_TYPE"
            ),
            error.message
        )

        // Filling two of the three keys leaves only the verify token, named alone without "and".
        properties.setProperty("NAME_WITHIN_MESSAGE_USER_FONT_COLOR", "000000")
        properties.setProperty("HUMAN_HANDOFF_TITLE_TYPE", "STATIC")
        val one = assertThrows(MissingRequiredPropertiesException::class.java) { properties.assertRequiredProperties() }
        assertEquals(MissingRequiredPropertiesException.ERROR_MESSAGE_BASE.format("CHANNEL_CONNECTOR_VERIFY_TOKEN"), one.message)
    }
}
