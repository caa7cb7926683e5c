/*
 * Forwards the when-ready callback to a registered managed type: ready passes the
 * MarketingCloudSdk instance unchanged to the native n_ready. Registration in the static block
 * happens once per class load, ahead of the constructor's peer activation.
 */
package mono.com.salesforce.marketingcloud;

public class MarketingCloudSdk_WhenReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.MarketingCloudSdk.WhenReadyListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_ready:(Lcom/salesforce/marketingcloud/MarketingCloudSdk;)V:GetReady_Lcom_salesforce_marketingcloud_MarketingCloudSdk_Handler:Com.Salesforce.Marketingcloud.MarketingCloudSdk/IWhenReadyListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.MarketingCloudSdk+IWhenReadyListenerImplementor, MobilePush.MarketingCloud.Android", MarketingCloudSdk_WhenReadyListenerImplementor.class, __md_methods);
	}


	public MarketingCloudSdk_WhenReadyListenerImplementor ()
	{
		super ();
		if (getClass () == MarketingCloudSdk_WhenReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.MarketingCloudSdk+IWhenReadyListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}


	public void ready (com.salesforce.marketingcloud.MarketingCloudSdk p0)
	{
		n_ready (p0);
	}

	private native void n_ready (com.salesforce.marketingcloud.MarketingCloudSdk p0);

	private java.util.ArrayList refList;
	/**
	 * Holds a strong reference to each added object for as long as this wrapper lives; duplicates
	 * are kept as separate entries and null is accepted, since ArrayList allows both.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing when no reference was ever added, because the list is only created on the first
	 * add.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
