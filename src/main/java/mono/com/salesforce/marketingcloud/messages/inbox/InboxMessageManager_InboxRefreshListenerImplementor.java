/*
 * Forwards the inbox refresh-complete callback to a registered managed type: onRefreshComplete
 * passes its boolean unchanged to the native n_onRefreshComplete. The static block registers the
 * class with a one-entry method table on class load, ahead of any peer activation in the
 * constructor.
 */
package mono.com.salesforce.marketingcloud.messages.inbox;

public class InboxMessageManager_InboxRefreshListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.messages.inbox.InboxMessageManager.InboxRefreshListener
{
	public static final String __md_methods;
	static {
		// The signature (Z)V takes one boolean argument and returns nothing.
		__md_methods = 
			"n_onRefreshComplete:(Z)V:GetOnRefreshComplete_ZHandler:Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxRefreshListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxRefreshListenerImplementor, MobilePush.MarketingCloud.Android", InboxMessageManager_InboxRefreshListenerImplementor.class, __md_methods);
	}


	public InboxMessageManager_InboxRefreshListenerImplementor ()
	{
		super ();
		if (getClass () == InboxMessageManager_InboxRefreshListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.Messages.Inbox.IInboxMessageManagerInboxRefreshListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}


	public void onRefreshComplete (boolean p0)
	{
		n_onRefreshComplete (p0);
	}

	private native void n_onRefreshComplete (boolean p0);

	private java.util.ArrayList refList;
	/**
	 * Created lazily, so a wrapper that never receives a reference carries no list.
	 */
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
