/*
 * Plays the managed side of a bridged push SDK binding. First, a handler is set with
 * Runtime.setHandler for each managed listener type, keyed by type name plus assembly suffix. Then
 * each Java-side implementor is constructed and called the way the push SDK would call it. Every
 * handler prints the type's last name segment, the method name, the arguments and any answer, and
 * returns that answer. Default-constructed SDK objects are passed wherever a callback needs one.
 */
package examples

import com.salesforce.marketingcloud.InitializationStatus
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.iam.InAppMessage
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.registration.Registration
import mono.android.Runtime
import mono.com.salesforce.marketingcloud.MCLogListenerImplementor
import mono.com.salesforce.marketingcloud.MarketingCloudSdk_InitializationListenerImplementor
import mono.com.salesforce.marketingcloud.MarketingCloudSdk_WhenReadyListenerImplementor
import mono.com.salesforce.marketingcloud.messages.iam.InAppMessageManager_EventListenerImplementor
import mono.com.salesforce.marketingcloud.messages.inbox.InboxMessageManager_InboxRefreshListenerImplementor
import mono.com.salesforce.marketingcloud.messages.inbox.InboxMessageManager_InboxResponseListenerImplementor
import mono.com.salesforce.marketingcloud.messages.push.PushMessageManager_PushTokenRefreshListenerImplementor
import mono.com.salesforce.marketingcloud.messages.push.PushMessageManager_SilentPushListenerImplementor
import mono.com.salesforce.marketingcloud.notifications.NotificationManager_NotificationMessageDisplayedListenerImplementor
import mono.com.salesforce.marketingcloud.notifications.NotificationManager_ShouldShowNotificationListenerImplementor
import mono.com.salesforce.marketingcloud.registration.RegistrationManager_RegistrationEventListenerImplementor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plays the managed side: a handler per managed type, then every callback as the push SDK makes it. */
@RunWith(RobolectricTestRunner::class)
class PushExample {
    @Test
    fun run() {
        // Appended to each type name to form the full key: type name, then a comma, then the
        // assembly name.
        val assembly = ", MobilePush.MarketingCloud.Android"
        listOf(
            "Com.Salesforce.Marketingcloud.IMCLogListenerImplementor",
            "Com.Salesforce.Marketingcloud.MarketingCloudSdk+IInitializationListenerImplementor",
            "Com.Salesforce.Marketingcloud.MarketingCloudSdk+IWhenReadyListenerImplementor",
            "Com.Salesforce.Marketingcloud.Registration.IRegistrationManagerRegistrationEventListenerImplementor",
            "Com.Salesforce.Marketingcloud.Notifications.NotificationManager+INotificationMessageDisplayedListenerImplementor",
            "Com.Salesforce.Marketingcloud.Notifications.NotificationManager+IShouldShowNotificationListenerImplementor",
            "Com.Salesforce.Marketingcloud.Messages.Iam.IInAppMessageManagerEventListenerImplementor",
            "Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager+ISilentPushListenerImplementor",
            "Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager+IPushTokenRefreshListenerImplementor",
            "Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxResponseListenerImplementor",
            "Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxRefreshListenerImplementor",
        ).forEach { type ->
            Runtime.setHandler(type + assembly) { method, args ->
                val answer = if (method.startsWith("n_shouldShow")) true else null
                // substringAfterLast('.') keeps the nested name, for example
                // MarketingCloudSdk+IWhenReadyListenerImplementor. An answer, when present, is
                // printed after an arrow.
                println("${type.substringAfterLast('.')} got $method${args.toList()}${answer?.let { " -> $it" } ?: ""}")
                // Methods whose name starts with n_shouldShow answer true, so both should-show
                // callbacks are allowed; every other method returns null.
                answer
            }
        }
        // The log callback is given a level, a tag, a message and a null throwable.
        MCLogListenerImplementor().out(4, "MCSDK", "push ready", null)
        // A default-constructed status is enough, since the handler only prints its arguments.
        MarketingCloudSdk_InitializationListenerImplementor().complete(InitializationStatus())
        MarketingCloudSdk_WhenReadyListenerImplementor().ready(MarketingCloudSdk())
        RegistrationManager_RegistrationEventListenerImplementor().onRegistrationReceived(Registration())
        val notification = NotificationMessage()
        NotificationManager_NotificationMessageDisplayedListenerImplementor().onNotificationMessageDisplayed(notification)
        // Prints the answer the handler gave; for an n_shouldShow method that is true.
        println("show notification: " + NotificationManager_ShouldShowNotificationListenerImplementor().shouldShowNotification(notification))
        val message = InAppMessage()
        // One implementor receives the should-show, did-show and did-close callbacks in the order
        // a message is shown and then closed.
        InAppMessageManager_EventListenerImplementor().run {
            println("show in-app message: " + shouldShowMessage(message))
            didShowMessage(message)
            didCloseMessage(message)
        }
        // The silent push payload is handed over as a mutable map with untyped keys and values.
        PushMessageManager_SilentPushListenerImplementor().silentPushReceived(mutableMapOf<Any?, Any?>("_sid" to "SFMC"))
        PushMessageManager_PushTokenRefreshListenerImplementor().onTokenRefreshed("fcm-token-1")
        // The inbox contents are passed as an untyped list; a plain string is enough because the
        // handler only prints it.
        InboxMessageManager_InboxResponseListenerImplementor().onInboxMessagesChanged(mutableListOf<Any?>("welcome"))
        InboxMessageManager_InboxRefreshListenerImplementor().onRefreshComplete(true)
    }
}
