/*
 * Renders quick-reply messages in a grey font. Tapping the message background sends the reply's
 * intent and text through the channel repository, which is looked up from the DI maps at each tap.
 */
package ai.abe.sdk.android.view.messages

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import ai.abe.sdk.android.repository.AbeAIChannelRepository
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep

@Keep
class AbeAIQuickReplayViewHolder(parent: ViewGroup) :
    AbeAIMessageViewHolder<AbeAIMessage.AbeAIQuickReplyMessage>(parent, layoutResId = layoutResId) {

    /**
     * Looked up on every tap rather than kept in the holder. This throws when no factory,
     * singleton or provider is registered, and the first provider result is stored for later taps.
     */
    override fun onMessageClick(message: AbeAIMessage.AbeAIQuickReplyMessage) = View.OnClickListener {
        val kClass = AbeAIChannelRepository::class
        val repository = factoryProviders[kClass]?.invoke() as? AbeAIChannelRepository
            ?: singletons[kClass] as? AbeAIChannelRepository
            ?: singletonProviders[kClass]?.invoke()?.let {
                singletons[kClass] = it
                it as AbeAIChannelRepository
            }
            ?: throw RuntimeException(DI_ERROR_MESSAGE)
        repository.sendConversationIntent(
            intent = message.quickReply.payload.intent,
            message = message.quickReply.payload.text
        )
    }

    internal companion object : ViewTypeCompanion {
        override val layoutResId: Int get() = R.layout.item_quick_reply
    }

    override val messageFontColor: Int = 0xFF808080.toInt()
}
