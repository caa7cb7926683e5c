/*
 * Bridges the push-token refresh callback from Java into a managed .NET type: the static block
 * registers the class and its single native method with the Mono runtime, the constructor
 * activates the managed peer, and each callback is forwarded to that native method.
 */
package mono.com.salesforce.marketingcloud.messages.push;

public class PushMessageManager_PushTokenRefreshListenerImplementor
	extends Object
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.messages.push.PushMessageManager.PushTokenRefreshListener
{
	public static final String __md_methods;
	static {
		// Each entry is a newline-terminated record that gives the Java method name, its JNI
		// signature, the managed handler and the type that holds it, separated by colons.
		__md_methods = 
			"n_onTokenRefreshed:(Ljava/lang/String;)V:GetOnTokenRefreshed_Ljava_lang_String_Handler:Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager/IPushTokenRefreshListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager+IPushTokenRefreshListenerImplementor, MobilePush.MarketingCloud.Android", PushMessageManager_PushTokenRefreshListenerImplementor.class, __md_methods);
	}


	public PushMessageManager_PushTokenRefreshListenerImplementor ()
	{
		super ();
		if (getClass () == PushMessageManager_PushTokenRefreshListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager+IPushTokenRefreshListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}

	public void onTokenRefreshed (java.lang.String p0)
	{
		n_onTokenRefreshed (p0);
	}

	private native void n_onTokenRefreshed (java.lang.String p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// The list is created on first use, so an instance that never receives a reference
		// allocates nothing.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
