/*
 * Serializable value describing what a camera supports: three feature flags and preview,
 * image-analysis and picture sizes, each Size encoded through MiSnapSettings.SizeSerializer.
 */
package com.lanlazo.misnap.core

import android.util.Size
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives the serialized keys capitalized names unlike the properties, and JvmName lets
 * Java call supportsTorch() instead of getSupportsTorch().
 */
@Serializable
data class MiSnapCameraInfo(
    @SerialName("SupportsAutoAnalysis")
    @get:JvmName("supportsAutoAnalysis")
    val supportsAutoAnalysis: Boolean,
    @SerialName("SupportsAutoFocus")
    @get:JvmName("supportsAutoFocus")
    val supportsAutoFocus: Boolean,
    @SerialName("SupportsTorch")
    @get:JvmName("supportsTorch")
    val supportsTorch: Boolean,
    @SerialName("SupportedPreviewSize")
    @Serializable(with = MiSnapSettings.SizeSerializer::class)
    val supportedPreviewSize: Size,
    @SerialName("SupportedImageAnalysisSize")
    @Serializable(with = MiSnapSettings.SizeSerializer::class)
    val supportedImageAnalysisSize: Size,
    @SerialName("SupportedPictureSize")
    @Serializable(with = MiSnapSettings.SizeSerializer::class)
    val supportedPictureSize: Size
)
