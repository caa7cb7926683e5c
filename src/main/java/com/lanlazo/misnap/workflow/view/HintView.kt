package com.lanlazo.misnap.workflow.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import com.google.android.material.textview.MaterialTextView
import com.lanlazo.misnap.workflow.R

/**
 * [TextView] with additional features of showing hint message.
 * The text is shown for [duration] amount of time and automatically cleared after that.
 */
class HintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.hintViewStyle,
    defStyleRes: Int = R.style.MiSnapTheme_View_HintView
) : MaterialTextView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Amount of time (in milliseconds) for showing hint text message.
     */
    var duration: Int = resources.getInteger(R.integer.misnapWorkflowHintViewDefaultDuration)

    private var backgroundColorId: Int = R.color.colorBackgroundHintViewMessage

    /**
     * Specify whether the background of Hint should be shown or not.
     */
    @get:JvmName("shouldShowBackground")
    var showBackground: Boolean = resources.getBoolean(R.bool.misnapWorkflowHintViewDefaultShowBackground)

    private var autoHide: Boolean = true

    /** @suppress */
    private var pendingText: CharSequence? = null

    /** @suppress */
    @Volatile
    private var posting = false

    private val handler: Handler? = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable {
        flushPendingText()
    }

    /** @suppress */
    private var hintAnimation: Animation? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.HintView, defStyleAttr, defStyleRes).apply {
            try {
                duration =
                    getInt(R.styleable.HintView_android_duration, resources.getInteger(R.integer.misnapWorkflowHintViewDefaultDuration))
                hintAnimation = getResourceId(R.styleable.HintView_android_animation, 0).let {
                    if (it != 0)
                        AnimationUtils.loadAnimation(context, it)
                    else
                        null
                }
                showBackground = getBoolean(
                    R.styleable.HintView_hintViewShowBackground,
                    resources.getBoolean(R.bool.misnapWorkflowHintViewDefaultShowBackground)
                )
            } finally {
                // The TypedArray must be recycled even when reading an attribute throws.
                recycle()
            }
        }
    }

    /**
     * Clear current shown hint message from view immediately.
     */
    fun clearText() {
        // A pending hide timer is dropped and posting cleared, so text = null is shown at once
        // instead of queued. autoHide is set false before it, so clearing the hint posts no hide
        // timer.
        contentDescription = null
        handler?.removeCallbacks(hideRunnable)
        posting = false
        autoHide = false
        text = null
    }

    /** @suppress */
    override fun getAnimation(): Animation? {
        return hintAnimation
    }

    /** @suppress */
    fun getBackgroundColorId(): Int {
        return backgroundColorId
    }

    /** @suppress */
    fun setBackgroundColorId(backgroundColorId: Int) {
        this.backgroundColorId = backgroundColorId
    }

    /** @suppress */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Drops any pending hideRunnable; posting stays true, so onAttachedToWindow posts it again.
        handler?.removeCallbacksAndMessages(null)
    }

    /** @suppress */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A hide timer dropped at detach starts again, so the shown hint still clears and queued
        // text follows; one still pending, for text set before the first attach, is kept.
        if (posting && handler != null && !HandlerCompat.hasCallbacks(handler, hideRunnable))
            handler.postDelayed(hideRunnable, duration.toLong())
    }

    /** @suppress */
    override fun setAnimation(animation: Animation?) {
        super.setAnimation(animation)

        hintAnimation = animation
    }

    /** @suppress */
    override fun setText(newText: CharSequence?, type: BufferType?) {
        // Called from the super constructor before the handler exists
        if (handler == null) {
            // TextView's constructor calls setText before this class's fields are set, so handler
            // still reads null here even though it is declared non-null; the text is applied
            // directly with no queueing or timer.
            super.setText(newText, type)
            return
        }

        // A text is currently shown; queue the new one
        if (posting) {
            // Set next text to be shown to set text.
            if (newText == null)
                // A null queued while a hint is visible re-enables auto-hide, so the flush that
                // shows null is not left with autoHide false.
                autoHide = true
            pendingText = newText
        } else {
            // Directly show the text and post a runnable to clear it.
            if (newText == null)
                // autoHide = false lasts for one call only: the else branch below resets it to
                // true, so only this call skips the timer.
                autoHide = false // Do NOT post runnable when text is set to be null

            if (showBackground && !(newText == null || newText.isBlank()))
                setBackgroundColor(ContextCompat.getColor(context, backgroundColorId))

            super.setText(newText, type)
            pendingText = null

            // Post a runnable to clear message after the duration expired
            if (autoHide) {
                // While posting is true every setText only replaces pendingText; the latest value
                // wins and older queued values are lost.
                posting = true
                handler.postDelayed(hideRunnable, duration.toLong())
            } else
                autoHide = true

            // Animate the view as needed
            val animation = animation
            if (animation != null) {
                // An animation with no duration of its own takes the hint duration, halved for
                // REVERSE, e.g. 3000 ms gives 1500 ms per direction.
                if (animation.duration == 0L)
                    animation.duration =
                        if (animation.repeatMode == Animation.REVERSE) duration / 2L else duration.toLong()
                startAnimation(animation)
            }
        }
    }

    companion object {

        private fun HintView.flushPendingText() {
            // Clear posting first so the text assignment below takes the direct path and can start
            // the next timer.
            posting = false
            text = pendingText
            val contentDescription = contentDescription
            when {
                // A null description announces the text, a non-blank one announces the
                // description, and a blank one announces nothing.
                contentDescription == null -> {
                    // Announce the view if there is text inside
                    text?.takeIf(CharSequence::isNotBlank)?.let { announceForAccessibility(it) }
                }
                contentDescription.isNotBlank() -> {
                    // Announce the view if there is content description
                    announceForAccessibility(contentDescription)
                }
                else -> {}
            }
        }
    }
}
