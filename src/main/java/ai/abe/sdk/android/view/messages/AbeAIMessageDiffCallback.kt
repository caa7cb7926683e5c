/*
 * Tells ListAdapter how to diff messages. Items match only when they are the same instance, and
 * contents are compared by fields that depend on the message type.
 */
package ai.abe.sdk.android.view.messages

import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.text.TextUtils
import androidx.recyclerview.widget.DiffUtil

class AbeAIMessageDiffCallback : DiffUtil.ItemCallback<AbeAIMessage>() {
    override fun areItemsTheSame(oldItem: AbeAIMessage, newItem: AbeAIMessage): Boolean {
        // This uses reference equality, so an equal but newly created message is treated as a
        // removal plus an insertion.
        return oldItem === newItem
    }

    override fun areContentsTheSame(oldItem: AbeAIMessage, newItem: AbeAIMessage): Boolean {
        // Since this always yields false, a matching assistant item is rebound on each submit,
        // which refreshes its latest flag.
        return if (oldItem is AbeAIMessage.AbeAIAssistantMessage && newItem is AbeAIMessage.AbeAIAssistantMessage) {
            if (TextUtils.equals(oldItem.text, newItem.text)
                    && TextUtils.equals(oldItem.name, newItem.name)
                    && TextUtils.equals(oldItem.messageId, newItem.messageId)) {
                oldItem.agentType
                newItem.agentType
            }
            // Assistant messages are always reported as changed
            false
        } else if (oldItem is AbeAIMessage.AbeAIUserMessage && newItem is AbeAIMessage.AbeAIUserMessage) {
            TextUtils.equals(oldItem.text, newItem.text)
        } else if (oldItem is AbeAIMessage.AbeAITypingMessage && newItem is AbeAIMessage.AbeAITypingMessage) {
            TextUtils.equals(oldItem.name, newItem.name)
        } else {
            // Mixed types and quick-reply messages never count as unchanged.
            false
        }
    }
}
