/*
 * Callback for each event the bus replays or posts.
 */
package ai.abe.sdk.android.events

import ai.abe.sdk.android.events.model.AbeAIEvent

fun interface AbeAIEventSubscriber {
    fun onEvent(event: AbeAIEvent)
}
