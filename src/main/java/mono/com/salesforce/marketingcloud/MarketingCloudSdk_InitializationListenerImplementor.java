/*
 * Forwards the initialization-listener callback to a registered managed type: complete passes the
 * InitializationStatus unchanged to the native n_complete. The static block registers the class
 * with its one-entry method table on class load, and the constructor then activates the managed
 * peer.
 */
package mono.com.salesforce.marketingcloud;

public class MarketingCloudSdk_InitializationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.MarketingCloudSdk.InitializationListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_complete:(Lcom/salesforce/marketingcloud/InitializationStatus;)V:GetComplete_Lcom_salesforce_marketingcloud_InitializationStatus_Handler:Com.Salesforce.Marketingcloud.MarketingCloudSdk/IInitializationListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.MarketingCloudSdk+IInitializationListenerImplementor, MobilePush.MarketingCloud.Android", MarketingCloudSdk_InitializationListenerImplementor.class, __md_methods);
	}


	public MarketingCloudSdk_InitializationListenerImplementor ()
	{
		super ();
		// Activation runs only when the runtime class is exactly this one, with an empty signature
		// string and no arguments, so a subclass instance skips this call.
		if (getClass () == MarketingCloudSdk_InitializationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.MarketingCloudSdk+IInitializationListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}


	public void complete (com.salesforce.marketingcloud.InitializationStatus p0)
	{
		n_complete (p0);
	}

	private native void n_complete (com.salesforce.marketingcloud.InitializationStatus p0);

	/**
	 * Created lazily on the first added reference; clearing empties it but keeps the list object.
	 */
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
