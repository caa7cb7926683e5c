/*
 * Lists the keys the configuration file may hold, each with whether it is required, a default
 * text, and optionally the toggle entry it depends on. Color defaults are six hex digits without a
 * leading #.
 */
package ai.abe.sdk.android.config

/**
 * An entry without a default has an empty defaultProperty and a null featureToggle.
 */
enum class AbeAIProperty(
    val required: Boolean = false,
    val defaultProperty: String = "",
    val featureToggle: AbeAIProperty? = null,
) {
    CHANNEL_CONNECTOR_BASE_URL(required = true),
    CHANNEL_CONNECTOR_VERIFY_TOKEN(required = true),
    CHANNEL_CONNECTOR_CHANNEL_ID(required = true),
    VFA_NICKNAME(defaultProperty = "Assistant"),
    VFA_TITLE(defaultProperty = "Virtual Financial Assistant"),
    VFA_TYPING_INDICATOR_DELAY(defaultProperty = "1_000"),
    LOGO_IMAGE_NAME,
    UNREAD_BACKGROUND_COLOR(defaultProperty= "CF0000"),
    UNREAD_FONT_COLOR(defaultProperty = "FFFFFF"),
    INPUT_FOCUSED_BORDER_COLOR(defaultProperty = "808080"),

    FEATURE_TOGGLE_NAME_WITHIN_MESSAGE_ENABLED(required = true),
    /**
     * featureToggle can only name an entry declared above, because enum constants initialize in
     * order and a later one would still be null here.
     */
    NAME_WITHIN_MESSAGE_USER_FONT_COLOR(defaultProperty= "808080", featureToggle = FEATURE_TOGGLE_NAME_WITHIN_MESSAGE_ENABLED),
    NAME_WITHIN_MESSAGE_AGENT_FONT_COLOR(defaultProperty= "808080", featureToggle = FEATURE_TOGGLE_NAME_WITHIN_MESSAGE_ENABLED),
    NAME_WITHIN_MESSAGE_VFA_FONT_COLOR(defaultProperty= "808080", featureToggle = FEATURE_TOGGLE_NAME_WITHIN_MESSAGE_ENABLED),

    HUMAN_HANDOFF_TITLE_TYPE(required = true),
    HUMAN_HANDOFF_TITLE_STATIC_VALUE(defaultProperty = "Live Agent"),

    TYPING_INDICATOR_FONT_COLOR(required = true, defaultProperty = "808080")
    ;
}
