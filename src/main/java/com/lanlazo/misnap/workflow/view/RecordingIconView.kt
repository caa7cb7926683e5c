package com.lanlazo.misnap.workflow.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows that the session is recorded: hidden until [start], then shown with the animation set
 * through setAnimation, if any.
 */
class RecordingIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun setDrawableId(@DrawableRes drawableId: Int) = setImageResource(drawableId)

    /**
     * Shown even when no animation is set. animation is the view's current animation, as set
     * through setAnimation.
     */
    fun start() {
        visibility = VISIBLE
        animation?.let { startAnimation(it) }
    }
}
