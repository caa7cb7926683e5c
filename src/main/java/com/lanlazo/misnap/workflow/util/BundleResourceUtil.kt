/*
 * Wraps resource and Bundle lookups so that a missing value comes back as null instead of a
 * default. The animation and drawable loaders treat resource id 0 as "no resource" and skip
 * loading. The bundle getters return null when the bundle is null or lacks the key, and otherwise
 * read the stored value. Callers can thus tell an unset option from one set to false, 0 or an
 * empty string.
 */
package com.lanlazo.misnap.workflow.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import java.io.Serializable

object BundleResourceUtil {

    fun loadAnimation(context: Context, @AnimRes resourceId: Int): Animation? =
        if (resourceId != 0) {
            AnimationUtils.loadAnimation(context, resourceId)
        } else {
            null
        }

    fun getSerializable(key: String, bundle: Bundle?): Serializable? =
        if (bundle == null || !bundle.containsKey(key)) {
            null
        } else {
            bundle.getSerializable(key)
        }

    fun loadDrawable(context: Context, @DrawableRes resourceId: Int): Drawable? =
        if (resourceId != 0) {
            AppCompatResources.getDrawable(context, resourceId)
        } else {
            null
        }

    fun getBoolean(key: String, bundle: Bundle?): Boolean? =
        if (bundle == null || !bundle.containsKey(key)) {
            null
        } else {
            // The key is known to exist, so the false fallback only applies when the stored value
            // is not a Boolean.
            bundle.getBoolean(key, false)
        }

    fun getFloat(key: String, bundle: Bundle?): Float? =
        if (bundle == null || !bundle.containsKey(key)) {
            null
        } else {
            bundle.getFloat(key, 0F)
        }

    fun getInteger(key: String, bundle: Bundle?): Int? =
        if (bundle == null || !bundle.containsKey(key)) {
            null
        } else {
            bundle.getInt(key, 0)
        }

    fun getString(key: String, bundle: Bundle?): String? =
            if (bundle == null || !bundle.containsKey(key)) {
                null
            } else {
                // A key stored with a null value passes the containsKey check and comes back as ""
                // rather than null.
                bundle.getString(key, "")
            }
}
