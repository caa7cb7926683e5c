// Stand-in for the managed runtime's native binding (libmonodroid, which no registry serves):
// Robolectric routes each push peer's n_* native method to these shadows, and the call goes to the
// handler that Runtime holds for the peer's managed type, by the method's name and arguments.
package mono.android;

import java.util.List;
import java.util.Map;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.iam.InAppMessage;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.registration.Registration;
import mono.com.salesforce.marketingcloud.*;
import mono.com.salesforce.marketingcloud.messages.iam.InAppMessageManager_EventListenerImplementor;
import mono.com.salesforce.marketingcloud.messages.inbox.*;
import mono.com.salesforce.marketingcloud.messages.push.*;
import mono.com.salesforce.marketingcloud.notifications.*;
import mono.com.salesforce.marketingcloud.registration.RegistrationManager_RegistrationEventListenerImplementor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class PushPeerShadows
{
	@RealObject protected Object peer;

	protected Object call (String method, Object... args)
	{
		String type = TypeManager.managedType (peer);
		// Only the native name is checked against the registration. The JNI signature and handler
		// getter that Runtime.register keeps go unused here, and every call of one managed type
		// goes to its single Handler, whereas the runtime binds each native to the delegate that
		// its getter returns.
		if (!Runtime.methods (type).containsKey (method))
			throw new UnsatisfiedLinkError (method + " is not registered for " + type);
		Runtime.Handler handler = Runtime.handler (type);
		if (handler == null)
			throw new IllegalStateException ("no handler for " + type);
		return handler.invoke (method, args);
	}

	@Implements (MCLogListenerImplementor.class)
	public static class Log extends PushPeerShadows
	{
		@Implementation protected void n_out (int p0, String p1, String p2, Throwable p3) { call ("n_out", p0, p1, p2, p3); }
	}

	@Implements (MarketingCloudSdk_InitializationListenerImplementor.class)
	public static class Initialization extends PushPeerShadows
	{
		@Implementation protected void n_complete (InitializationStatus p0) { call ("n_complete", p0); }
	}

	@Implements (MarketingCloudSdk_WhenReadyListenerImplementor.class)
	public static class WhenReady extends PushPeerShadows
	{
		@Implementation protected void n_ready (MarketingCloudSdk p0) { call ("n_ready", p0); }
	}

	@Implements (RegistrationManager_RegistrationEventListenerImplementor.class)
	public static class RegistrationEvent extends PushPeerShadows
	{
		@Implementation protected void n_onRegistrationReceived (Registration p0) { call ("n_onRegistrationReceived", p0); }
	}

	@Implements (NotificationManager_NotificationMessageDisplayedListenerImplementor.class)
	public static class NotificationDisplayed extends PushPeerShadows
	{
		@Implementation protected void n_onNotificationMessageDisplayed (NotificationMessage p0) { call ("n_onNotificationMessageDisplayed", p0); }
	}

	@Implements (NotificationManager_ShouldShowNotificationListenerImplementor.class)
	public static class ShouldShowNotification extends PushPeerShadows
	{
		@Implementation protected boolean n_shouldShowNotification (NotificationMessage p0) { return (Boolean) call ("n_shouldShowNotification", p0); }
	}

	@Implements (InAppMessageManager_EventListenerImplementor.class)
	public static class InAppEvent extends PushPeerShadows
	{
		@Implementation protected void n_didCloseMessage (InAppMessage p0) { call ("n_didCloseMessage", p0); }

		@Implementation protected void n_didShowMessage (InAppMessage p0) { call ("n_didShowMessage", p0); }

		@Implementation protected boolean n_shouldShowMessage (InAppMessage p0) { return (Boolean) call ("n_shouldShowMessage", p0); }
	}

	@Implements (PushMessageManager_SilentPushListenerImplementor.class)
	public static class SilentPush extends PushPeerShadows
	{
		@Implementation protected void n_silentPushReceived (Map p0) { call ("n_silentPushReceived", p0); }
	}

	@Implements (PushMessageManager_PushTokenRefreshListenerImplementor.class)
	public static class TokenRefresh extends PushPeerShadows
	{
		@Implementation protected void n_onTokenRefreshed (String p0) { call ("n_onTokenRefreshed", p0); }
	}

	@Implements (InboxMessageManager_InboxResponseListenerImplementor.class)
	public static class InboxResponse extends PushPeerShadows
	{
		@Implementation protected void n_onInboxMessagesChanged (List p0) { call ("n_onInboxMessagesChanged", p0); }
	}

	@Implements (InboxMessageManager_InboxRefreshListenerImplementor.class)
	public static class InboxRefresh extends PushPeerShadows
	{
		@Implementation protected void n_onRefreshComplete (boolean p0) { call ("n_onRefreshComplete", p0); }
	}
}
