// Stand-in for the managed runtime's type manager (mono.android, not served by any registry):
// activation binds a Java peer to its managed type, which stands in for the managed peer.
package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class TypeManager
{
	private static final Map<Object, String> managedTypes = Collections.synchronizedMap (new WeakHashMap<> ());

	private TypeManager () {}

	public static void Activate (String typeName, String signature, Object instance, Object[] args)
	{
		// Signature and args are ignored, and no managed peer is built.
		managedTypes.put (instance, typeName);
	}

	/** The managed type a peer was activated as, or null if it never was. */
	public static String managedType (Object peer)
	{
		return managedTypes.get (peer);
	}
}
