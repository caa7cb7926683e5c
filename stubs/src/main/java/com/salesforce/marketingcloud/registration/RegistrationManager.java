// Stand-in for the push SDK's registration manager and its listener (com.salesforce.marketingcloud, not served by
// any registry): called members only.
package com.salesforce.marketingcloud.registration;

public interface RegistrationManager
{
	interface RegistrationEventListener
	{
		void onRegistrationReceived (Registration registration);
	}
}
