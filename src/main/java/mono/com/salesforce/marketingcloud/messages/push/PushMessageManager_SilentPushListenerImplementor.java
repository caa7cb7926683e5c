/*
 * Receives silent-push payload maps from Java and hands them to managed code. Registration in the
 * static block runs before any instance exists, because static initialisation precedes
 * construction, so the native method is bound before it can be called.
 */
package mono.com.salesforce.marketingcloud.messages.push;

public class PushMessageManager_SilentPushListenerImplementor
	extends Object
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.messages.push.PushMessageManager.SilentPushListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_silentPushReceived:(Ljava/util/Map;)V:GetSilentPushReceived_Ljava_util_Map_Handler:Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager/ISilentPushListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager+ISilentPushListenerImplementor, MobilePush.MarketingCloud.Android", PushMessageManager_SilentPushListenerImplementor.class, __md_methods);
	}


	public PushMessageManager_SilentPushListenerImplementor ()
	{
		super ();
		// Only a direct instance activates the managed peer here, with an empty constructor
		// signature and no arguments; for a subclass this branch is skipped.
		if (getClass () == PushMessageManager_SilentPushListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.Messages.Push.PushMessageManager+ISilentPushListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}

	public void silentPushReceived (java.util.Map p0)
	{
		// The Map is passed on unchanged, and a null payload reaches the native side as null.
		n_silentPushReceived (p0);
	}

	private native void n_silentPushReceived (java.util.Map p0);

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
