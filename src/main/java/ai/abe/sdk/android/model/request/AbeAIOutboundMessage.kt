/*
 * Pairs an optional user with a TEXT payload built from the utterance; toString shows only the
 * user's names and the payload.
 */
package ai.abe.sdk.android.model.request

import ai.abe.sdk.android.model.AbeAIMessagePayload
import ai.abe.sdk.android.model.AbeAIUser

class AbeAIOutboundMessage(_user: AbeAIUser?, utterance: String) {
    val user: AbeAIUser? = _user
    val message: AbeAIMessagePayload = AbeAIMessagePayload(utterance)

    override fun toString() = "AbeAIOutboundMessage(user=${user?.let { "${user.firstName} ${user.lastName}" }},message=${message.payload})"
}
