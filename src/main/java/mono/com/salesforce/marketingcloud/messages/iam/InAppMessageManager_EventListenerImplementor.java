/*
 * Forwards the three in-app message event callbacks to one registered managed type.
 * didCloseMessage, didShowMessage and shouldShowMessage each pass their InAppMessage unchanged to
 * a matching native method, and shouldShowMessage returns the native boolean to its caller. The
 * static block registers all three entries under one managed implementor name on class load,
 * before the constructor activates the managed peer.
 */
package mono.com.salesforce.marketingcloud.messages.iam;

public class InAppMessageManager_EventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.messages.iam.InAppMessageManager.EventListener
{
	public static final String __md_methods;
	static {
		// All three entries share one invoker type; the Z ending the third signature marks the
		// boolean return, while the other two end in V for void.
		__md_methods = 
			"n_didCloseMessage:(Lcom/salesforce/marketingcloud/messages/iam/InAppMessage;)V:GetDidCloseMessage_Lcom_salesforce_marketingcloud_messages_iam_InAppMessage_Handler:Com.Salesforce.Marketingcloud.Messages.Iam.IInAppMessageManagerEventListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"n_didShowMessage:(Lcom/salesforce/marketingcloud/messages/iam/InAppMessage;)V:GetDidShowMessage_Lcom_salesforce_marketingcloud_messages_iam_InAppMessage_Handler:Com.Salesforce.Marketingcloud.Messages.Iam.IInAppMessageManagerEventListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"n_shouldShowMessage:(Lcom/salesforce/marketingcloud/messages/iam/InAppMessage;)Z:GetShouldShowMessage_Lcom_salesforce_marketingcloud_messages_iam_InAppMessage_Handler:Com.Salesforce.Marketingcloud.Messages.Iam.IInAppMessageManagerEventListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.Messages.Iam.IInAppMessageManagerEventListenerImplementor, MobilePush.MarketingCloud.Android", InAppMessageManager_EventListenerImplementor.class, __md_methods);
	}


	public InAppMessageManager_EventListenerImplementor ()
	{
		super ();
		// The exact-class check means a subclass instance does not run this activation.
		if (getClass () == InAppMessageManager_EventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.Messages.Iam.IInAppMessageManagerEventListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}


	public void didCloseMessage (com.salesforce.marketingcloud.messages.iam.InAppMessage p0)
	{
		n_didCloseMessage (p0);
	}

	private native void n_didCloseMessage (com.salesforce.marketingcloud.messages.iam.InAppMessage p0);


	public void didShowMessage (com.salesforce.marketingcloud.messages.iam.InAppMessage p0)
	{
		n_didShowMessage (p0);
	}

	private native void n_didShowMessage (com.salesforce.marketingcloud.messages.iam.InAppMessage p0);


	public boolean shouldShowMessage (com.salesforce.marketingcloud.messages.iam.InAppMessage p0)
	{
		// The boolean comes straight from the managed handler with no default or change on the
		// Java side, and is handed back to the caller as is.
		return n_shouldShowMessage (p0);
	}

	private native boolean n_shouldShowMessage (com.salesforce.marketingcloud.messages.iam.InAppMessage p0);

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
