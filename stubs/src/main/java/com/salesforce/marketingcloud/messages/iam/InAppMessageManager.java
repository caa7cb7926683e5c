// Stand-in for the push SDK's in-app message manager and its listener (com.salesforce.marketingcloud, not served by
// any registry): called members only.
package com.salesforce.marketingcloud.messages.iam;

public interface InAppMessageManager
{
	interface EventListener
	{
		boolean shouldShowMessage (InAppMessage message);

		void didShowMessage (InAppMessage message);

		void didCloseMessage (InAppMessage message);
	}
}
