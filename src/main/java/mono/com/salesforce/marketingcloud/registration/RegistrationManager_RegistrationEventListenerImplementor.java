/*
 * Delivers registration results from Java to a managed listener. The static block registers the
 * managed type name and the method table, and the constructor activates the peer under that same
 * name. The two names have to stay identical for the runtime to find the peer.
 */
package mono.com.salesforce.marketingcloud.registration;

public class RegistrationManager_RegistrationEventListenerImplementor
	extends Object
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.registration.RegistrationManager.RegistrationEventListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRegistrationReceived:(Lcom/salesforce/marketingcloud/registration/Registration;)V:GetOnRegistrationReceived_Lcom_salesforce_marketingcloud_registration_Registration_Handler:Com.Salesforce.Marketingcloud.Registration.IRegistrationManagerRegistrationEventListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.Registration.IRegistrationManagerRegistrationEventListenerImplementor, MobilePush.MarketingCloud.Android", RegistrationManager_RegistrationEventListenerImplementor.class, __md_methods);
	}


	public RegistrationManager_RegistrationEventListenerImplementor ()
	{
		super ();
		if (getClass () == RegistrationManager_RegistrationEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.Registration.IRegistrationManagerRegistrationEventListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}

	public void onRegistrationReceived (com.salesforce.marketingcloud.registration.Registration p0)
	{
		// The registration is forwarded unchanged to the native handler.
		n_onRegistrationReceived (p0);
	}

	private native void n_onRegistrationReceived (com.salesforce.marketingcloud.registration.Registration p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it allocated, which releases the pinned objects for
		// collection; calling it before any reference was added does nothing.
		if (refList != null)
			refList.clear ();
	}
}
