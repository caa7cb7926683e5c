/*
 * Public entry point whose calls delegate to AbeAiInternal, exposed to Java callers as static
 * methods through @JvmStatic. Apps call initialize from onCreate first, then authenticate or
 * unauthenticate a user, start new conversations and manage event subscribers.
 */
package ai.abe.sdk.android.abe

import ai.abe.sdk.android.AbeAiInternal
import ai.abe.sdk.android.events.AbeAIEventSubscriber
import ai.abe.sdk.android.model.AbeAIAuthData
import ai.abe.sdk.android.model.AbeAIUser

import android.content.Context

import kotlin.jvm.JvmStatic

object AbeAI {

    /**
     * Run this on the app's onCreate() call and provide applicationContext as argument.
     */
    @JvmStatic
    fun initialize(applicationContext: Context) = AbeAiInternal.initialize(applicationContext)

    /**
     * Use this to reset / start a new conversation.
     */
    @JvmStatic
    fun startNewConversation() = AbeAiInternal.startNewConversation()

    /**
     * Converts the public User into AbeAIUser by wrapping authToken in AbeAIAuthData; firstName
     * passes through and may be null.
     */
    @JvmStatic
    fun authenticate(user: User) = AbeAiInternal.authenticate(AbeAIUser(
        id = user.id,
        authenticationData = AbeAIAuthData(token = user.authToken),
        firstName = user.firstName,
    ))

    @JvmStatic
    fun unauthenticate() = AbeAiInternal.unauthenticate()

    @JvmStatic
    fun hasSubscriber(subscriber: AbeAIEventSubscriber) = AbeAiInternal.hasSubscriber(subscriber)

    @JvmStatic
    fun registerSubscriber(subscriber: AbeAIEventSubscriber) = AbeAiInternal.registerSubscriber(subscriber)

    @JvmStatic
    fun unregisterSubscriber(subscriber: AbeAIEventSubscriber) = AbeAiInternal.unregisterSubscriber(subscriber)
}
