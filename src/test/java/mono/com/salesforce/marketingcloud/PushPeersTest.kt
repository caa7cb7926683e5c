/*
 * Tests the Java peer classes that pass MarketingCloudSdk listener callbacks on through
 * mono.android's Runtime to a handler registered for their managed type. handled() registers such
 * a handler and records each call as its method name followed by its arguments. The tests check
 * that each listener method reaches the handler with the expected name and arguments, in call
 * order. They also check that boolean callbacks return the handler's answer, that each peer keeps
 * added references in refList until cleared, and that a subclass of a peer gets no managed type of
 * its own.
 */
package mono.com.salesforce.marketingcloud

import com.salesforce.marketingcloud.InitializationStatus
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.iam.InAppMessage
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.registration.Registration
import mono.android.IGCUserPeer
import mono.android.Runtime
import mono.android.TypeManager
import mono.com.salesforce.marketingcloud.messages.iam.InAppMessageManager_EventListenerImplementor
import mono.com.salesforce.marketingcloud.messages.inbox.InboxMessageManager_InboxRefreshListenerImplementor
import mono.com.salesforce.marketingcloud.messages.inbox.InboxMessageManager_InboxResponseListenerImplementor
import mono.com.salesforce.marketingcloud.messages.push.PushMessageManager_PushTokenRefreshListenerImplementor
import mono.com.salesforce.marketingcloud.messages.push.PushMessageManager_SilentPushListenerImplementor
import mono.com.salesforce.marketingcloud.notifications.NotificationManager_NotificationMessageDisplayedListenerImplementor
import mono.com.salesforce.marketingcloud.notifications.NotificationManager_ShouldShowNotificationListenerImplementor
import mono.com.salesforce.marketingcloud.registration.RegistrationManager_RegistrationEventListenerImplementor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushPeersTest {
    /**
     * Each entry is one forwarded call, holding the method name and then its arguments, in the
     * order the calls were made.
     */
    private val calls = mutableListOf<List<Any?>>()

    /**
     * Registers a handler for the peer's managed type and returns the peer so that a call can
     * follow at once. The handler answers true only for names starting with n_shouldShow, so the
     * two shouldShow callbacks can prove that the handler's return value reaches the caller.
     */
    private fun <T : IGCUserPeer> handled(peer: T): T = peer.also {
        Runtime.setHandler(TypeManager.managedType(it)) { method, args ->
            calls += listOf(method) + args
            method.startsWith("n_shouldShow")
        }
    }

    /**
     * One of each peer class, for the tests that loop over all of them.
     */
    private fun peers() = listOf(
        MCLogListenerImplementor(), MarketingCloudSdk_InitializationListenerImplementor(),
        MarketingCloudSdk_WhenReadyListenerImplementor(), RegistrationManager_RegistrationEventListenerImplementor(),
        NotificationManager_NotificationMessageDisplayedListenerImplementor(),
        NotificationManager_ShouldShowNotificationListenerImplementor(), InAppMessageManager_EventListenerImplementor(),
        PushMessageManager_SilentPushListenerImplementor(), PushMessageManager_PushTokenRefreshListenerImplementor(),
        InboxMessageManager_InboxResponseListenerImplementor(), InboxMessageManager_InboxRefreshListenerImplementor(),
    )

    @Test
    fun everyCallbackReachesTheHandlerOfItsManagedType() {
        // Each argument is created once and reused in the expected list below, so the comparison
        // is against the very objects handed to the peers.
        val error = Throwable()
        val status = InitializationStatus()
        val sdk = MarketingCloudSdk()
        val registration = Registration()
        val notification = NotificationMessage()
        val message = InAppMessage()
        val data = mutableMapOf<Any?, Any?>("_sid" to "SFMC")
        val inbox = mutableListOf<Any?>("one")
        // Every call goes through a new peer with its own registration, but all handlers append to
        // the same calls list, so its order is the order of these statements.
        handled(MCLogListenerImplementor()).out(4, "tag", "text", error)
        handled(MarketingCloudSdk_InitializationListenerImplementor()).complete(status)
        handled(MarketingCloudSdk_WhenReadyListenerImplementor()).ready(sdk)
        handled(RegistrationManager_RegistrationEventListenerImplementor()).onRegistrationReceived(registration)
        handled(NotificationManager_NotificationMessageDisplayedListenerImplementor()).onNotificationMessageDisplayed(notification)
        // The peer must return the handler's true.
        assertTrue(handled(NotificationManager_ShouldShowNotificationListenerImplementor()).shouldShowNotification(notification))
        // One peer takes three different callbacks, which must be recorded in the order they were
        // made.
        handled(InAppMessageManager_EventListenerImplementor()).run {
            didShowMessage(message)
            didCloseMessage(message)
            assertTrue(shouldShowMessage(message))
        }
        handled(PushMessageManager_SilentPushListenerImplementor()).silentPushReceived(data)
        handled(PushMessageManager_PushTokenRefreshListenerImplementor()).onTokenRefreshed("token")
        handled(InboxMessageManager_InboxResponseListenerImplementor()).onInboxMessagesChanged(inbox)
        handled(InboxMessageManager_InboxRefreshListenerImplementor()).onRefreshComplete(true)
        // Each recorded name is n_ followed by the Java method name, and the arguments arrive
        // unchanged and in order; for example, out(4, tag, text, error) is recorded as n_out, 4,
        // tag, text, error.
        assertEquals(
            listOf(
                listOf("n_out", 4, "tag", "text", error), listOf("n_complete", status), listOf("n_ready", sdk),
                listOf("n_onRegistrationReceived", registration), listOf("n_onNotificationMessageDisplayed", notification),
                listOf("n_shouldShowNotification", notification), listOf("n_didShowMessage", message),
                listOf("n_didCloseMessage", message), listOf("n_shouldShowMessage", message),
                listOf("n_silentPushReceived", data), listOf("n_onTokenRefreshed", "token"),
                listOf("n_onInboxMessagesChanged", inbox), listOf("n_onRefreshComplete", true),
            ),
            calls,
        )
    }

    @Test
    fun referencesAreKeptUntilCleared() {
        // Clearing first keeps the check independent of whatever the list held beforehand.
        for (peer in peers()) {
            peer.monodroidClearReferences()
            peer.monodroidAddReference("a")
            peer.monodroidAddReference(this)
            // refList is private, so it is read through reflection, and getDeclaredField sees only
            // fields declared on the peer's own class, so every peer class must declare it.
            val refs = peer.javaClass.getDeclaredField("refList").apply { isAccessible = true }
            // References are kept in the order they were added.
            assertEquals(listOf("a", this), refs.get(peer))
            peer.monodroidClearReferences()
            assertEquals(emptyList<Any>(), refs.get(peer))
        }
    }

    @Test
    fun onlyThePeerClassItselfActivatesItsManagedType() {
        // Every peer's managed type must have registered methods.
        assertTrue(peers().all { Runtime.methods(TypeManager.managedType(it)).isNotEmpty() })
        // An anonymous subclass of a peer maps to no managed type, so the mapping follows the
        // exact class and is not inherited.
        assertNull(TypeManager.managedType(object : MCLogListenerImplementor() {}))
    }
}
