/*
 * Shows a user message with the base binding unchanged and only supplies the layout to inflate.
 */
package ai.abe.sdk.android.view.messages

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.view.ViewGroup
import androidx.annotation.Keep

@Keep
class AbeAIUserViewHolder(parent: ViewGroup) :
    AbeAIMessageViewHolder<AbeAIMessage.AbeAIUserMessage>(parent, layoutResId = layoutResId) {

    internal companion object : ViewTypeCompanion {
        override val layoutResId: Int get() = R.layout.item_user_message
    }
}
