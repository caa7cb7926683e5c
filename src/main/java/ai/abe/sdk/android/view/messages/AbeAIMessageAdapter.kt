/*
 * Creates a holder type for each message subtype, using the holder's layout resource id as the
 * view type, and binds the item at each position. Assistant holders also get a flag that marks the
 * last assistant message in the list, so that only it shows the time label. Attach and detach
 * events are forwarded to the holder as onResume and onPause.
 */
package ai.abe.sdk.android.view.messages

import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter

class AbeAIMessageAdapter :
    ListAdapter<AbeAIMessage, AbeAIMessageViewHolder<out AbeAIMessage>>(AbeAIMessageDiffCallback()) {

    override fun getItemViewType(position: Int): Int {
        // There is no else branch, so a new AbeAIMessage subtype must get a case here before this
        // compiles.
        return when (currentList[position]) {
            is AbeAIMessage.AbeAIUserMessage -> AbeAIUserViewHolder.layoutResId
            is AbeAIMessage.AbeAIAssistantMessage -> AbeAIAssistantViewHolder.layoutResId
            is AbeAIMessage.AbeAIQuickReplyMessage -> AbeAIQuickReplayViewHolder.layoutResId
            is AbeAIMessage.AbeAITypingMessage -> AbeAITypingViewHolder.layoutResId
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbeAIMessageViewHolder<out AbeAIMessage> {
        // Any view type left unmatched, including the assistant layout id, creates an assistant
        // holder.
        return when (viewType) {
            AbeAIUserViewHolder.layoutResId -> AbeAIUserViewHolder(parent)
            AbeAITypingViewHolder.layoutResId -> AbeAITypingViewHolder(parent)
            AbeAIQuickReplayViewHolder.layoutResId -> AbeAIQuickReplayViewHolder(parent)
            else -> AbeAIAssistantViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: AbeAIMessageViewHolder<out AbeAIMessage>, position: Int) {
        when (holder) {
            is AbeAIUserViewHolder -> holder.bind(currentList[position] as AbeAIMessage.AbeAIUserMessage)
            is AbeAIAssistantViewHolder -> {
                val message = currentList[position] as AbeAIMessage.AbeAIAssistantMessage
                // With assistant messages at positions 1 and 4, only position 4 gets true. The
                // diff callback reports assistant items as changed, so the previous latest item is
                // rebound and hides its label.
                val latestAssistantMessageIndex = currentList.indexOfLast { it is AbeAIMessage.AbeAIAssistantMessage}
                holder.bind(message, position == latestAssistantMessageIndex)
            }
            is AbeAIQuickReplayViewHolder -> holder.bind(currentList[position] as AbeAIMessage.AbeAIQuickReplyMessage)
            is AbeAITypingViewHolder -> holder.bind(currentList[position] as AbeAIMessage.AbeAITypingMessage)
        }
    }

    override fun onViewAttachedToWindow(holder: AbeAIMessageViewHolder<out AbeAIMessage>) {
        holder.onResume()
    }

    override fun onViewDetachedFromWindow(holder: AbeAIMessageViewHolder<out AbeAIMessage>) {
        holder.onPause()
    }

}
