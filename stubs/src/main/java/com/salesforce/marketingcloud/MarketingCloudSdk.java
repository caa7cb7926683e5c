// Stand-in for the push SDK's entry class and its listeners (com.salesforce.marketingcloud, not served by any
// registry): called members only.
package com.salesforce.marketingcloud;

public class MarketingCloudSdk
{
	public interface InitializationListener
	{
		void complete (InitializationStatus status);
	}

	public interface WhenReadyListener
	{
		void ready (MarketingCloudSdk sdk);
	}
}
