package ai.abe.sdk.android.model.response

import com.google.gson.annotations.SerializedName

/**
 * Top-level wrapper for [AbeAIResponseMobileMessages].
 *
 * The wire key is literally "EMBEDDED_MOBILE".
 */
data class AbeAIResponseMobileTop(
    @SerializedName("EMBEDDED_MOBILE") val embeddedMobile: AbeAIResponseMobileMessages? = null,
)
