/*
 * A linear layout manager that pins the typing-indicator row to the bottom of the list's padded
 * area. It spots that row by view type, so the adapter must use the typing layout id as that row's
 * view type.
 */
package ai.abe.sdk.android.view.messages

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.Keep
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager

@Keep
class TypingFooterLayoutManager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0,
                                defStyleRes: Int = 0)
    : LinearLayoutManager(context, attributeSet, defStyleAttr, defStyleRes) {

    override fun layoutDecoratedWithMargins(child: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (getItemViewType(child) == AbeAITypingViewHolder.layoutResId) {
            val parentBottom = height - paddingBottom
            // Hide the typing footer, then push it down to the parent's bottom once it has been laid out
            child.isInvisible = true
            // This runs after layout. With height 1000 and paddingBottom 20, parentBottom is 980,
            // and a child whose bottom is 700 shifts down 280. A negative offset is clamped to 0,
            // so the row never moves up.
            child.post {
                (parentBottom - child.bottom).let { offset ->
                    child.offsetTopAndBottom(if (offset > 0) offset else 0)
                }
                child.isVisible = true
            }
        }
        super.layoutDecoratedWithMargins(child, left, top, right, bottom)
    }
}
