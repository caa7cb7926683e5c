/*
 * Renders the typing indicator, with its body text built from a string resource and the agent's
 * name and its colour taken from the config.
 */
package ai.abe.sdk.android.view.messages

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.core.view.isInvisible

@Keep
class AbeAITypingViewHolder(parent: ViewGroup) :
    AbeAIMessageViewHolder<AbeAIMessage.AbeAITypingMessage>(parent, layoutResId = layoutResId) {


    override fun bind(message: AbeAIMessage.AbeAITypingMessage) {
        super.bind(message.copy(text = itemView.resources.getString(R.string.abe_ai_agent_it_typing, message.name)))
    }

    /**
     * Hides the whole item before the base reset. It stays invisible until something shows it
     * again, as TypingFooterLayoutManager does after layout.
     */
    override fun clear() {
        itemView.isInvisible = true
        super.clear()
    }

    internal companion object : ViewTypeCompanion {
        override val layoutResId: Int get() = R.layout.item_agent_typing
    }

    /**
     * Reading this during construction forces the lazy DI lookup at once.
     */
    override val messageFontColor: Int = abeAIConfigProvider.typingIndicatorFontColor
}
