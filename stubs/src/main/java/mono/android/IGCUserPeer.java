// Stand-in for the managed runtime's peer interface (mono.android, not served by any registry).
package mono.android;

/** A Java peer whose references the managed side keeps and drops. */
public interface IGCUserPeer
{
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
