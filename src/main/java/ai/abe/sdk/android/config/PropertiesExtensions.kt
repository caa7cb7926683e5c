/*
 * Reads typed values from Properties keyed by AbeAIProperty name, falling back to the property's
 * default and then to an empty string. assertRequiredProperties checks every property and throws a
 * single exception naming all of the missing ones.
 */
package ai.abe.sdk.android.config

import java.util.Properties

const val COLOR_ALPHA_100 = 0xFF000000
/**
 * Fully opaque grey, used when a colour string cannot be parsed.
 */
const val COLOR_DEFAULT = COLOR_ALPHA_100 or 0x808080

internal fun Properties.assertRequiredProperties() {
    val missingProperties = AbeAIProperty.values().filter {
        it.isMissingRequiredProperty(this)
    }.toMutableList()
    if (missingProperties.isNotEmpty()) {
        throw MissingRequiredPropertiesException.Builder(
            firstProperty = missingProperties.removeAt(0),
            additional = missingProperties
        ).build()
    }
}

internal fun AbeAIProperty.isMissingRequiredProperty(properties: Properties): Boolean {
    // Optional properties are only checked when their feature toggle is enabled
    val appliesCheck = required || (featureToggle != null && properties.getBoolean(featureToggle))
    if (!appliesCheck) {
        return false
    }
    val loadedProperty = properties.getProperty(name, defaultProperty)
    // An empty value counts as missing, just like an absent one.
    return loadedProperty == null || loadedProperty.isEmpty()
}

internal fun Properties.getProperty(property: AbeAIProperty): String {
    return getProperty(property.name, property.defaultProperty) ?: ""
}

internal fun Properties.getUrl(property: AbeAIProperty): String {
    // Strips all trailing slashes, so "a/b//" becomes "a/b".
    return getProperty(property).replace(Regex("/+$"), "")
}

internal fun Properties.getBoolean(property: AbeAIProperty): Boolean {
    // Only "true", in any case, gives true; an empty or other value gives false.
    return getProperty(property).toBoolean()
}

internal fun Properties.getInt(property: AbeAIProperty): Int? {
    return getProperty(property).toIntOrNull()
}

internal fun Properties.getLong(property: AbeAIProperty): Long? {
    // Underscores are dropped first, so "1_000" parses as 1000.
    return getProperty(property).replace("_", "").toLongOrNull()
}

internal fun String.toColor(): Int {
    return try {
        // Alpha is always forced opaque; "#FF0000" becomes 0xFFFF0000, which toInt turns into the
        // matching negative ARGB int.
        COLOR_ALPHA_100 or replace("#", "").toLong(16)
    } catch (e: Exception) {
        COLOR_DEFAULT
    }.toInt()
}

internal fun Properties.getColor(property: AbeAIProperty): Int {
    return getProperty(property).toColor()
}

internal inline fun <reified E : Enum<E>> Properties.getEnum(property: AbeAIProperty): E {
    // Throws IllegalArgumentException unless the value exactly matches a constant name, which
    // includes the case of an empty value.
    return enumValueOf(getProperty(property))
}

internal inline fun <reified E : Enum<E>> Properties.getEnumOrNull(property: AbeAIProperty): E? {
    return try {
        enumValueOf(getProperty(property))
    } catch (e: IllegalArgumentException) {
        null
    }
}

internal inline fun <reified E : Enum<E>> Properties.getEnumOrDefault(
    property: AbeAIProperty,
    defaultValue: E
): E {
    return try {
        enumValueOf<E>(getProperty(property))
    } catch (e: IllegalArgumentException) {
        // A non-matching name becomes null, which the elvis operator replaces with defaultValue.
        null
    } ?: defaultValue
}
