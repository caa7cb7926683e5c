/*
 * Fans events out to registered subscribers and remembers the last event of each class, which new
 * subscribers receive first. Every public method runs under the subscribers set's monitor. Posting
 * hands delivery to the Handler instead of calling subscribers directly.
 */
package ai.abe.sdk.android.events

import ai.abe.sdk.android.events.model.AbeAIEvent
import android.os.Handler
import kotlin.reflect.KClass

internal class AbeAIEventBus(
    private val handler: Handler
) {

    /**
     * Keyed by runtime class, so posting two events of one class keeps only the second.
     */
    private val latestEvents = mutableMapOf<KClass<out AbeAIEvent>, AbeAIEvent>()
    private val subscribers = mutableSetOf<AbeAIEventSubscriber>()

    fun hasSubscriber(subscriber: AbeAIEventSubscriber) = doSafe { subscribers.contains(subscriber) }

    fun subscribe(subscriber: AbeAIEventSubscriber): Boolean = doSafe {
        // notify the subscriber of the current state
        synchronized(latestEvents) {
            latestEvents.values.forEach {
                // Replay runs synchronously on the caller's thread, unlike the Handler delivery in
                // post.
                subscriber.onEvent(it)
            }
        }
        subscribers.add(subscriber)
    }

    fun unsubscribe(subscriber: AbeAIEventSubscriber) = doSafe { subscribers.remove(subscriber) }

    fun post(event: AbeAIEvent) {
        doSafe {
            synchronized(latestEvents) {
                latestEvents[event::class] = event
            }
            subscribers.forEach { subscriber ->
                handler.post {
                    subscriber.onEvent(event)
                }
            }
        }
    }

    private inline fun <T> doSafe(block: () -> T): T {
        return synchronized(subscribers) {
            block()
        }
    }
}
