// Stand-in for the push SDK's inbox message manager and its listeners (com.salesforce.marketingcloud, not served by
// any registry): called members only.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.List;

public interface InboxMessageManager
{
	interface InboxResponseListener
	{
		void onInboxMessagesChanged (List<?> messages);
	}

	interface InboxRefreshListener
	{
		void onRefreshComplete (boolean successful);
	}
}
