package ai.abe.sdk.android.view

import ai.abe.sdk.android.config.AbeAIConfigProvider
import ai.abe.sdk.android.config.HumanHandoffTitleType
import ai.abe.sdk.android.di.get
import ai.abe.sdk.android.model.response.AbeAIQuickReply
import ai.abe.sdk.android.model.response.AbeAIResponseSourceType
import ai.abe.sdk.android.repository.AbeAIChannelRepository
import ai.abe.sdk.android.service.AbeAIUICallback
import ai.abe.sdk.android.view.messages.model.AbeAIAgent
import ai.abe.sdk.android.view.messages.model.AbeAIMessage
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The chat screen's side of the repository: it receives the repository's UI callbacks and holds
 * what the screen shows. Updates may come from network threads, so they are posted to the main
 * thread.
 */
class AbeAIViewModel(
    private val configProvider: AbeAIConfigProvider,
    repository: AbeAIChannelRepository,
) : ViewModel(), AbeAIUICallback {

    /**
     * The repository this screen registered its callback on. It is compared by identity to spot a
     * rebuilt one.
     */
    private var attachedRepository = repository

    /**
     * Looked up on every access, as MainAbeAiInternal does, so calls after switchEnvironment reach
     * the rebuilt repository; the screen attaches itself to it first.
     */
    private val repository: AbeAIChannelRepository
        get() = get<AbeAIChannelRepository>().also { if (it !== attachedRepository) resume() }

    private val _messages = MutableLiveData<List<AbeAIMessage>>(emptyList())
    val messages: LiveData<List<AbeAIMessage>> = _messages

    private val _error = MutableLiveData<Throwable>()
    val error: LiveData<Throwable> = _error

    private val _agent = MutableLiveData<AbeAIAgent>()
    val agent: LiveData<AbeAIAgent> = _agent

    /**
     * Starts with the assistant title and changes only when the source type changes.
     */
    private val _title = MutableLiveData(configProvider.vfaTitle)
    val title: LiveData<String> = _title

    /** Attaches this screen to the conversation, starting one when none is running. */
    fun resume() {
        // Calls get() directly, not the getter, so resume never re-enters the identity check.
        attachedRepository = get()
        attachedRepository.setUICallback(this)
        attachedRepository.resumeConversation()
    }

    /** Detaches the screen; assistant messages are queued and counted as unread meanwhile. */
    fun minimize() = repository.minimize()

    /**
     * Goes through the getter, so a switched environment is attached before the message is sent.
     */
    fun sendMessage(text: String) = repository.sendConversationMessage(text)

    fun sendQuickReply(quickReply: AbeAIQuickReply) =
        repository.sendConversationIntent(quickReply.payload.intent, quickReply.payload.text)

    /**
     * postValue is safe from any thread, but rapid posts keep only the latest value, so the screen
     * may skip intermediate lists.
     */
    override fun onMessages(messages: List<AbeAIMessage>) = _messages.postValue(messages)

    override fun onError(t: Throwable) = _error.postValue(t)

    override fun onSourceTypeChanged(agent: AbeAIAgent) {
        _agent.postValue(agent)
        _title.postValue(
            when {
                // Any non-human source resets the title to the assistant's.
                agent.type != AbeAIResponseSourceType.HUMAN_AGENT -> configProvider.vfaTitle
                // AGENT_NAME shows the agent's name. Any other title type falls back to the static
                // title.
                configProvider.humanHandoffTitleType == HumanHandoffTitleType.AGENT_NAME -> agent.displayName
                else -> configProvider.humanHandoffStaticTitle
            }
        )
    }

    /**
     * Uses attachedRepository, not the getter, so a model being cleared is never re-attached to a
     * newer repository.
     */
    override fun onCleared() = attachedRepository.minimize()
}
