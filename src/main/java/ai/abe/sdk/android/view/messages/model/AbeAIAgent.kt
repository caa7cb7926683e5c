package ai.abe.sdk.android.view.messages.model

import ai.abe.sdk.android.model.response.AbeAIResponseSourceType

/**
 * Who answers in the conversation: the AI agent or a human agent, with the name shown for it.
 */
data class AbeAIAgent(val type: AbeAIResponseSourceType, val displayName: String)
