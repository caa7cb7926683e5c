/*
 * Forwards the log-listener callback to a registered managed type: a call to out passes its four
 * arguments unchanged to the native n_out. Class loading runs the static block, which registers
 * the class and its method table before any constructor can activate a managed peer.
 */
package mono.com.salesforce.marketingcloud;

public class MCLogListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.salesforce.marketingcloud.MCLogListener
{
	public static final String __md_methods;
	static {
		// One entry per native method: its name, JNI signature, handler getter and invoker type,
		// separated by colons and ended by a newline.
		__md_methods = 
			"n_out:(ILjava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)V:GetOut_ILjava_lang_String_Ljava_lang_String_Ljava_lang_Throwable_Handler:Com.Salesforce.Marketingcloud.IMCLogListenerInvoker, MobilePush.MarketingCloud.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Salesforce.Marketingcloud.IMCLogListenerImplementor, MobilePush.MarketingCloud.Android", MCLogListenerImplementor.class, __md_methods);
	}


	public MCLogListenerImplementor ()
	{
		super ();
		if (getClass () == MCLogListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Salesforce.Marketingcloud.IMCLogListenerImplementor, MobilePush.MarketingCloud.Android", "", this, new java.lang.Object[] {  });
	}


	public void out (int p0, java.lang.String p1, java.lang.String p2, java.lang.Throwable p3)
	{
		n_out (p0, p1, p2, p3);
	}

	private native void n_out (int p0, java.lang.String p1, java.lang.String p2, java.lang.Throwable p3);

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
