package com.lanlazo.misnap.workflow.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The torch switch, a word on its background's on and off colours: a tap asks for the torch to be
 * switched on or off ([torchEvents]); the view shows, as its activated state, whether the torch is
 * on as the camera reports it.
 */
class TorchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    private val requests = MutableLiveData<Boolean>()

    /** The torch state asked for by each tap. */
    val torchEvents: LiveData<Boolean> get() = requests

    init {
        // A tap asks for the opposite of what is shown. The view's activated state changes only
        // when observe reports it, so a torch that doesn't switch keeps showing its real state.
        setOnClickListener { requests.value = !isActivated }
    }

    /** Shows each torch state that [torchState] reports while [owner] is active. */
    fun observe(owner: LifecycleOwner, torchState: LiveData<Boolean>) =
        torchState.observe(owner) { isActivated = it }
}
