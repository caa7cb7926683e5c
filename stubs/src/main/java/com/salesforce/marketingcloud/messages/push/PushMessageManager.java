// Stand-in for the push SDK's push message manager and its listeners (com.salesforce.marketingcloud, not served by
// any registry): called members only.
package com.salesforce.marketingcloud.messages.push;

import java.util.Map;

public class PushMessageManager
{
	public interface SilentPushListener
	{
		void silentPushReceived (Map<String, String> data);
	}

	public interface PushTokenRefreshListener
	{
		void onTokenRefreshed (String token);
	}
}
