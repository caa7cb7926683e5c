// Stand-in for the push SDK's log listener (com.salesforce.marketingcloud, not served by any registry).
package com.salesforce.marketingcloud;

public interface MCLogListener
{
	void out (int level, String tag, String message, Throwable throwable);
}
