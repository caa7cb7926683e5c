/*
 * One shared exception instance reporting that the Abe AI properties file cannot be loaded.
 */
package ai.abe.sdk.android.config

internal object MissingAbeAiPropertiesFileException : AbeAIConfigException(
    "Cannot load Abe AI config file. Please ensure your project contains \"abeai_config.properties\"."
)
