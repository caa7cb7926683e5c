// Stand-in for the managed runtime's registry (mono.android, not served by any registry): it
// records the native methods each Java peer class registers for its managed type, and holds the
// handler that plays that managed type's code.
package mono.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime
{
	/** Managed code for one type: receives each bound call by its native method's name. */
	public interface Handler
	{
		Object invoke (String method, Object[] args);
	}

	private static final Map<String, Map<String, String[]>> registered = new ConcurrentHashMap<> ();
	private static final Map<String, Handler> handlers = new ConcurrentHashMap<> ();

	private Runtime () {}

	/**
	 * Records the methods of a peer class for its managed type; each line of {@code methods} is
	 * "native name:JNI signature:handler getter:invoker type, assembly".
	 */
	public static void register (String managedType, Class<?> javaType, String methods)
	{
		Map<String, String[]> bound = new LinkedHashMap<> ();
		for (String line : methods.split ("\n")) {
			if (!line.isEmpty ()) {
				String[] parts = line.split (":", 4);
				bound.put (parts [0], parts);
			}
		}
		// Unlike the Mono.Android runtime, which binds these natives through JNI, this stub only
		// records them, and registering a type again replaces its methods.
		registered.put (managedType, Collections.unmodifiableMap (bound));
	}

	/** The methods registered for a managed type, by native name; empty if none were. */
	public static Map<String, String[]> methods (String managedType)
	{
		return registered.getOrDefault (managedType, Collections.emptyMap ());
	}

	public static void setHandler (String managedType, Handler handler)
	{
		handlers.put (managedType, handler);
	}

	public static Handler handler (String managedType)
	{
		return handlers.get (managedType);
	}
}
