/*
 * Base of the configuration errors: an unchecked exception with a message, sealed so its
 * subclasses sit in this package and module.
 */
package ai.abe.sdk.android.config

sealed class AbeAIConfigException(abeAiMessage: String) : RuntimeException(abeAiMessage)
