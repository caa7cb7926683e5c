package ai.abe.sdk.android.session

import ai.abe.embedded.mobile.sdk.android.R
import ai.abe.sdk.android.model.AbeAIUser
import android.content.res.Resources

/** Keeps track of user's current ABE AI session. */
internal class SessionManager(private val resources: Resources) {
    /**
     * Lazy, so the resource is read only on first use.
     */
    private val anonymous by lazy {
        resources.getString(R.string.name_in_message_anonymous)
    }

    private var _conversationId: String? = null
    var nextCursor: String? = null

    /**
     * A new conversation always restarts paging; a null ID leaves the session uninitialized.
     */
    fun initialize(conversationId : String?) {
        _conversationId = conversationId
        nextCursor = null
    }

    val isInitialized: Boolean get() {
        return _conversationId != null
    }

    /**
     * Keeps the user; only the conversation state is reset.
     */
    fun clear() {
        _conversationId = null
        nextCursor = null
    }

    /** The user's first name, or the anonymous name when none is known */
    val userName
        get() = user?.firstName ?: anonymous


    /** The ID of the current conversation */
    val conversationId: String
        get() = _conversationId ?: throw AbeAIConversationNotInitializedException

    /** The current user */
    var user: AbeAIUser? = null
}
