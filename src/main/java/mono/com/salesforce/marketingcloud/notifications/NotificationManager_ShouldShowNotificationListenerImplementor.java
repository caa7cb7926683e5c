/*
 * Asks managed code whether a notification message should be shown and returns its boolean verdict
 * to the Java caller. Construction activates the managed peer, the callback delegates to the
 * native method bound through the registration table, and the reference list pins Java objects for
 * that peer.
 */
package mono.com.salesforce.marketingcloud.notifications;

public class NotificationManager_ShouldShowNotificationListenerImplementor
	extends Object
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.notifications.NotificationManager.ShouldShowNotificationListener
{
	public static final String __md_methods;
	static {
		// The signature ends in Z, the JNI code for a boolean return, which has to match the
		// native method's return type for the binding to resolve.
		__md_methods = 
			"n_shouldShowNotification:(Lcom/salesforce/marketingcloud/notifications/NotificationMessage;)Z:GetShouldShowNotification_Lcom_salesforce_marketingcloud_notifications_NotificationMessage_Handler:Com.Salesforce.Marketingcloud.Notifications.NotificationManager/IShouldShowNotificationListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.Notifications.NotificationManager+IShouldShowNotificationListenerImplementor, MobilePush.MarketingCloud.Android", NotificationManager_ShouldShowNotificationListenerImplementor.class, __md_methods);
	}


	public NotificationManager_ShouldShowNotificationListenerImplementor ()
	{
		super ();
		if (getClass () == NotificationManager_ShouldShowNotificationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.Notifications.NotificationManager+IShouldShowNotificationListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}

	public boolean shouldShowNotification (com.salesforce.marketingcloud.notifications.NotificationMessage p0)
	{
		// The boolean decided on the managed side is returned directly; no default is applied
		// here.
		return n_shouldShowNotification (p0);
	}

	private native boolean n_shouldShowNotification (com.salesforce.marketingcloud.notifications.NotificationMessage p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
