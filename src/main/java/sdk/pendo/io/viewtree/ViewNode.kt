package sdk.pendo.io.viewtree

import android.view.View
import java.lang.ref.WeakReference

/** One view of a walked tree, held weakly, with its children's nodes. */
class ViewNode(view: View) {
    /**
     * A stored tree does not keep its views alive; view turns null once the view is collected.
     */
    private val viewReference = WeakReference(view)
    val view: View? get() = viewReference.get()
    val children: MutableList<ViewNode> = ArrayList()

    fun addChild(child: ViewNode) {
        children.add(child)
    }
}
