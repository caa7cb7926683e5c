/*
 * Binds chat message models to item views in a RecyclerView. Each subclass passes the layout it
 * uses, and the base class finds the background, body and optional name views in that layout. bind
 * fills them from the message, and clear resets them when a holder is recycled. The config
 * provider comes lazily from the DI maps and decides whether names are shown.
 */
package ai.abe.sdk.android.view.messages

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.di.DI_ERROR_MESSAGE
import ai.abe.sdk.android.di.factoryProviders
import ai.abe.sdk.android.di.singletonProviders
import ai.abe.sdk.android.di.singletons
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView

@Keep
sealed class AbeAIMessageViewHolder<T : AbeAIMessage> protected constructor(
    parent: ViewGroup,
    @LayoutRes layoutResId: Int
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) {

    // Resolved from the SDK's DI registries: factory first, then an existing singleton, then a singleton provider
    protected val abeAIConfigProvider: AbeAIConfigProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val kClass = AbeAIConfigProvider::class
        factoryProviders[kClass]?.invoke() as? AbeAIConfigProvider
            ?: singletons[kClass] as? AbeAIConfigProvider
            ?: singletonProviders[kClass]?.invoke()?.let {
                // Caching the provider's result in singletons makes later lookups take the second
                // branch.
                singletons[kClass] = it
                it as AbeAIConfigProvider
            }
            ?: throw RuntimeException(DI_ERROR_MESSAGE)
    }

    private val messageBackground by lazy {
        itemView.findViewById<ViewGroup>(R.id.message_background)
    }

    /**
     * Lazy, so the colour is read at the first bind, after any subclass has set its override of
     * messageFontColor.
     */
    private val messageBody by lazy {
        itemView.findViewById<TextView>(R.id.message_body).apply {
            setTextColor(messageFontColor)
        }
    }

    /**
     * Layouts may lack a name or background view, so these two are used with safe calls.
     */
    private val messageName by lazy {
        itemView.findViewById<TextView>(R.id.message_name)
    }

    private val defaultFontColor by lazy {
        itemView.resources.getColor(R.color.abe_ai_default_message_font_color, null)
    }

    @CallSuper
    open fun bind(message: T) {
        messageBackground?.setOnClickListener(onMessageClick(message))
        messageBody.text = message.text
        messageName?.setTextColor(message.nameFontColor)
        messageName?.text = message.name
        // Hidden when the feature is off or the name is blank; for example, a name of "  " is
        // hidden even when the feature is on.
        messageName?.isGone = abeAIConfigProvider.featureNameWithinMessageEnabled.not() || message.name.isBlank()
    }

    @CallSuper
    open fun clear() {
        messageBody.text = ""
        messageName?.text = ""
        messageName?.isGone = true
    }

    @CallSuper
    open fun onResume() {
    }

    @CallSuper
    open fun onPause() {
    }

    open fun onMessageClick(message: T) : View.OnClickListener? = null

    /**
     * The base initialiser still runs and reads the resource colour even when a subclass overrides
     * this value.
     */
    open val messageFontColor: Int = defaultFontColor
}
