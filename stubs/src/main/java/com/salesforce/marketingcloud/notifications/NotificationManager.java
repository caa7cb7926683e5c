// Stand-in for the push SDK's notification manager and its listeners (com.salesforce.marketingcloud, not served by
// any registry): called members only.
package com.salesforce.marketingcloud.notifications;

public class NotificationManager
{
	public interface NotificationMessageDisplayedListener
	{
		void onNotificationMessageDisplayed (NotificationMessage message);
	}

	public interface ShouldShowNotificationListener
	{
		boolean shouldShowNotification (NotificationMessage message);
	}
}
