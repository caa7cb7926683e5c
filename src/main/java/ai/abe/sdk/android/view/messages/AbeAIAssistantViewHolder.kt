/*
 * Shows an assistant message with the configured logo and a relative-time label that refreshes
 * itself every 15 seconds. The adapter calls bind with a flag telling whether this is the latest
 * assistant message, and calls onResume and onPause when the view is attached and detached. Those
 * calls start and stop the repeating refresh on a Handler. The Handler is resolved lazily from the
 * SDK's DI registries.
 */
package ai.abe.sdk.android.view.messages

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import ai.abe.sdk.android.view.TimeSinceUtil
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class AbeAIAssistantViewHolder(
    parent: ViewGroup,
) : AbeAIMessageViewHolder<AbeAIMessage.AbeAIAssistantMessage>(
    parent, layoutResId,
) {

    companion object : ViewTypeCompanion {
        override val layoutResId: Int = R.layout.item_assistant_message
    }
    
    private var messageLogo: ImageView? = itemView.findViewById(R.id.message_logo)

    // Resolved from the SDK's DI registries: factory first, then a cached singleton, then a singleton provider
    private val handler: Handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val key = Handler::class
        factoryProviders[key]?.invoke() as? Handler
            ?: singletons[key] as? Handler
            ?: singletonProviders[key]?.invoke()?.let {
                // Caches the provider's result, so later lookups find it in singletons.
                singletons[key] = it
                it as Handler
            }
            ?: throw RuntimeException(DI_ERROR_MESSAGE)
    }

    private val timeSince: TextView? = itemView.findViewById(R.id.time_since)
    /**
     * Holds the construction time until bind supplies the latest message's timestamp.
     */
    private var timeStamp: Long = System.currentTimeMillis()

    fun bind(message: AbeAIMessage.AbeAIAssistantMessage, isLatest: Boolean) {
        super.bind(message)

        messageLogo?.setImageResource(abeAIConfigProvider.logoImageId)

        if (isLatest) {
            // A recycled holder may have hidden the label for an older message.
            timeSince?.visibility = View.VISIBLE
            timeStamp = message.timeStamp
            setTimeSince()
        } else {
            timeSince?.visibility = View.GONE
            // Cancels the refresh, so a holder rebound to an older message stops updating its
            // label.
            stopTimer()
        }
    }

    override fun clear() {
        super.clear()

        messageLogo?.setImageDrawable(null)
    }

    override fun onResume() {
        super.onResume()

        setTimeSince()
    }

    override fun onPause() {
        stopTimer()
    }

    private fun setTimeSince() {
        timeSince?.text = TimeSinceUtil.getTimeSinceText(timeStamp)
        // Reschedules itself every 15000 ms until stopTimer clears the handler's queue.
        handler.postDelayed({ setTimeSince() }, 15000)
    }

    private fun stopTimer() {
        // A null token removes all pending callbacks and messages on this handler, which ends the
        // refresh loop.
        handler.removeCallbacksAndMessages(null)
    }

}
