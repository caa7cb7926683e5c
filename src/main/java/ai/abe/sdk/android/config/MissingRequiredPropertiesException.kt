/*
 * Exception whose message names all missing required properties; the private constructor means
 * instances come only from Builder, which joins the names into an English list and fills them into
 * ERROR_MESSAGE_BASE.
 */
package ai.abe.sdk.android.config

internal class MissingRequiredPropertiesException private constructor(abeAiMessage: String) :
    AbeAIConfigException(abeAiMessage) {

    companion object {
        const val ERROR_MESSAGE_BASE =
            "Required Abe AI properties [%s] could not be found. Please check your \"abeai_config.properties\" file."
    }

    class Builder(
        private val firstProperty: AbeAIProperty,
        private val additional: List<AbeAIProperty>
    ) {

        fun build(): MissingRequiredPropertiesException {
            return MissingRequiredPropertiesException(buildMessage())
        }

        private fun buildMessage(): String {
            // The first property leads the list so that indices from 1 onward match the additional
            // properties.
            val missingProperties = mutableListOf<AbeAIProperty>(firstProperty).also {
                it.addAll(additional)
            }
            // Two names give "A and B"; three give "A, B, and C", because index 1 gets ", " and
            // the last index gets ", and ".
            fun prefix(index: Int): String = when {
                index == missingProperties.size - 1 && index == 1 -> " and "
                index == missingProperties.size - 1 -> ", and "
                else -> ", "
            }
            val propertyNameBuilder = with(StringBuilder()) {
                append(firstProperty.name)
                for (i in 1..missingProperties.lastIndex) {
                    append(prefix( i))
                    append(missingProperties[i])
                }
                this
            }

            // The %s placeholder takes the builder's toString, the joined names.
            return ERROR_MESSAGE_BASE.format(propertyNameBuilder)
        }
    }
}
