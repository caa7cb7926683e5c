/*
 * Text view that shows a list of labels one after another on the main thread. It splits the total
 * duration evenly between them, replays an optional animation on each label and announces each one
 * for accessibility. labelIndex -1 means idle. start posts the first tick, and each tick shows a
 * label and calls advanceLabel, which schedules the next tick after delayInterval. While running,
 * the setters for labels, duration and the resource animation are ignored. reset or detaching
 * cancels pending ticks and returns the view to idle.
 */
package com.lanlazo.misnap.workflow.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import androidx.annotation.ArrayRes
import com.google.android.material.textview.MaterialTextView
import com.lanlazo.misnap.workflow.R

class CountdownTimerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.countdownTimerViewStyle,
    defStyleRes: Int = R.style.MiSnapTheme_TextAppearance_CountdownTimerView
) : MaterialTextView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Set to duration divided by the label count, using integer division. For example, 1000 ms
     * over 3 labels gives 333 ms.
     */
    var delayInterval: Int = 0
        private set
    var duration: Int = resources.getInteger(R.integer.misnapWorkflowCountdownTimerViewDefaultDuration)
        private set
    /**
     * -1 is idle. Values from 0 to labels.size are the tick in progress.
     */
    private var labelIndex: Int = -1
    var labels: List<String> = emptyList()
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val tickRunnable = Runnable { tick() }

    /**
     * With 3 labels, ticks at index 0, 1 and 2 show labels. The tick at 3 clears the text, and
     * this method then sets -1.
     */
    private fun advanceLabel() {
        if (labelIndex < labels.size) {
            labelIndex++
            handler.postDelayed(tickRunnable, delayInterval.toLong())
        } else {
            labelIndex = -1
        }
    }

    private var animationHolder: Animation? = null

    private fun tick() {
        // The extra tick past the last label sets null, so the view ends blank.
        text = if (labelIndex < labels.size) labels[labelIndex] else null

        animation?.also {
            // An animation without its own duration gets one derived from the interval, such as
            // 500 ms for a 1000 ms interval in REVERSE mode. The value stays on the Animation
            // object, so later ticks keep it.
            if (it.duration == 0L) {
                it.duration = if (it.repeatMode == Animation.REVERSE) {
                    delayInterval.toLong() / 2
                } else {
                    delayInterval.toLong()
                }
            }
            startAnimation(it)
        }
        text?.let {
            announceForAccessibility(it)
        }
        advanceLabel()
    }

    /**
     * Returns the stored animation, so tick replays the same object every time.
     */
    override fun getAnimation(): Animation? = animationHolder

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pending ticks are dropped so no callback runs on a detached view, and the view goes
        // idle, so start and the setters work again once it is attached.
        handler.removeCallbacksAndMessages(null)
        labelIndex = -1
    }

    fun reset() {
        // When already idle this does nothing, and the current text is left as it is.
        if (labelIndex == -1) return

        labelIndex = -1
        text = null
        handler.removeCallbacksAndMessages(null)
    }

    fun setAnimation(@AnimRes resId: Int) {
        if (labelIndex > -1) return

        // Only the holder is set here, so the animation first plays on the next tick.
        animationHolder = if (resId == 0) {
            null
        } else {
            AnimationUtils.loadAnimation(context, resId)
        }
    }

    /**
     * Not guarded by the running state, unlike the resource overload.
     */
    override fun setAnimation(animation: Animation?) {
        super.setAnimation(animation)
        animationHolder = animation
    }

    fun setDuration(timeInMillis: Int) {
        if (labelIndex > -1) return

        duration = timeInMillis
        // Uses the current labels, so setting duration before or after labels gives the same
        // interval.
        delayInterval = if (labels.isNotEmpty()) {
            duration / labels.size
        } else {
            0
        }
    }

    fun setLabels(@ArrayRes resId: Int) {
        setLabels(context.resources.getStringArray(resId).toList())
    }

    fun setLabels(labels: List<String>) {
        if (labelIndex > -1) return

        this.labels = labels
        delayInterval = if (labels.isNotEmpty()) {
            duration / labels.size
        } else {
            0
        }
    }

    fun start() {
        if (labelIndex > -1) return

        labelIndex = 0
        // The first label appears on the next main-loop pass, not after a delay.
        handler.post(tickRunnable)
    }

    /**
     * Runs after the property initializers above it. If it were moved earlier, the `= null`
     * initializer of animationHolder would run afterwards and erase the animation set here.
     */
    init {
        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CountdownTimerView,
            defStyleAttr,
            defStyleRes
        )
        try {
            labels = array.getTextArray(R.styleable.CountdownTimerView_countdownTimerViewLabels)?.map { it.toString() }
                ?: emptyList()
            // A duration from the style overrides the default resource value.
            duration = array.getInt(
                R.styleable.CountdownTimerView_android_duration,
                array.resources.getInteger(R.integer.misnapWorkflowCountdownTimerViewDefaultDuration)
            )
            delayInterval = if (labels.isNotEmpty()) {
                duration / labels.size
            } else {
                0
            }

            array.getResourceId(R.styleable.CountdownTimerView_android_animation, 0)
                .takeIf { it != 0 }
                ?.let {
                    setAnimation(it)
                }
        } finally {
            // Runs in finally, so the typed array is returned even when reading an attribute
            // throws.
            array.recycle()
        }
    }
}
