/*
 * Forwards the inbox message-change callback to a registered managed type: onInboxMessagesChanged
 * passes the raw List unchanged to the native n_onInboxMessagesChanged, with no copying or element
 * checks on the Java side. The static block registers the class and its single method entry on
 * class load, before the constructor activates the managed peer.
 */
package mono.com.salesforce.marketingcloud.messages.inbox;

public class InboxMessageManager_InboxResponseListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.messages.inbox.InboxMessageManager.InboxResponseListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onInboxMessagesChanged:(Ljava/util/List;)V:GetOnInboxMessagesChanged_Ljava_util_List_Handler:Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxResponseListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxResponseListenerImplementor, MobilePush.MarketingCloud.Android", InboxMessageManager_InboxResponseListenerImplementor.class, __md_methods);
	}


	public InboxMessageManager_InboxResponseListenerImplementor ()
	{
		super ();
		if (getClass () == InboxMessageManager_InboxResponseListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxResponseListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The list is untyped here, so its element type is not enforced before it crosses to managed
	 * code.
	 */
	public void onInboxMessagesChanged (java.util.List p0)
	{
		n_onInboxMessagesChanged (p0);
	}

	private native void n_onInboxMessagesChanged (java.util.List p0);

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
