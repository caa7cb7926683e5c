/*
 * Converts each root view into JSON. A recursive walk first collects the views that are not
 * skipped into a ViewNode tree. A suspend pass then removes the hidden children from that tree,
 * and a second recursive walk writes each remaining node's attributes and texts into the caller's
 * arrays. The steps must run in this order because serialization reads each node's children list
 * after pruning has changed it.
 */
package sdk.pendo.io.viewtree

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import sdk.pendo.io.compose.RetroInfoEncoder

/**
 * Builds a view-hierarchy tree, prunes hidden views on the encoder's dispatcher,
 * then serializes the remaining tree on the calling thread.
 */
internal class ViewTreeSerializer(
    fragmentsInfoList: ArrayList<FragmentInfo>,
    viewPagerOnPageSelectedListener: ViewPager.OnPageChangeListener,
    isRespondToScrollChangeEventsForScreenId: Boolean,
    excludeNestedText: Boolean,
    includeText: Boolean,
    isForCapture: Boolean,
) : BaseViewTreeProcessor(
    fragmentsInfoList = fragmentsInfoList,
    viewPagerOnPageSelectedListener = viewPagerOnPageSelectedListener,
    isRespondToScrollChangeEventsForScreenId = isRespondToScrollChangeEventsForScreenId,
    excludeNestedText = excludeNestedText,
    shouldIncludeText = includeText,
    isForCapture = isForCapture
) {

    /**
     * Goes depth-first, waiting on each child's view before checking visibility. Removal goes
     * through the iterator so the children list can shrink while it is being walked.
     */
    private suspend fun removeHiddenNodes(pendoViewNode: ViewNode) {
        val it = pendoViewNode.children.iterator()
        while (it.hasNext()) {
            val child = it.next()
            val childView = child.view
            // A child without a view is kept, and because this skips the recursion its descendants
            // are never pruned.
            if (childView == null) continue
            RetroInfoEncoder.waitForIdle(childView)
            if (isHidden(childView)) { // Remove hidden child nodes
                it.remove()
            }
            removeHiddenNodes(child)
        }
    }

    /**
     * Only a root with a view that is visible has its descendants pruned. A root with a null view
     * returns before any waiting happens.
     */
    private suspend fun processViewNode(pendoViewNode: ViewNode) {
        val currentView = pendoViewNode.view ?: return
        RetroInfoEncoder.waitForIdle(currentView)
        if (isHidden(currentView)){ // A hidden root leaves its subtree untouched
            return
        }
        removeHiddenNodes(pendoViewNode)
    }

    /**
     * Returns null when isSkipped rejects a view, which drops that view together with its whole
     * subtree. Each view is recorded in discoverySet before its children are visited, so a view
     * already in the set is not built a second time.
     */
    private fun buildViewNode(currentView: View?, discoverySet: MutableSet<View>) : ViewNode? {
        if (isSkipped(currentView)) return null // Skip excluded views

        val viewNode = ViewNode(currentView!!)

        discoverySet.add(currentView)

        if (currentView is ViewGroup && currentView.childCount > 0){
            for (index in RetroInfoEncoder.childIndices(currentView)){ // Walk children in the encoder's index order
                val childView = currentView.getChildAt(index)
                if (childView in discoverySet) continue // Already processed

                val childNode = buildViewNode(childView, discoverySet)
                if (childNode != null) viewNode.addChild(childNode) // Add only if the child node is valid
            }
        }

        return viewNode
    }

    private fun serializeViewTree(
        rootView: View,
        tree: MutableSet<View>,
        childElements: JSONArray,
        textsWithElementsInfo: JSONArray
    ) {
        val root = buildViewNode(rootView, tree) ?: return
        // Prune hidden views on the encoder's dispatcher, blocking until done before serializing.
        runBlocking(RetroInfoEncoder.dispatcher()) {
            processViewNode(root)
        }
        serializeViewNode(root, tree, childElements, textsWithElementsInfo)
    }

    private fun serializeViewNode(
        viewNode: ViewNode,
        discoverySet: Set<View>,
        specialElementsJsonArray: JSONArray,
        textsWithElementsInfo: JSONArray
    ) {
        val view = viewNode.view ?: return
        addTextsWithElements(view, textsWithElementsInfo)

        val currentNode = JSONObject()

        addViewAttributes(view, currentNode)

        if (view is ViewGroup){
            val children = JSONArray()

            for (child in viewNode.children){
                // For each child, resolveSpecialArray picks the array that receives that child's
                // JSON, which is either this node's children array or the array handed down from
                // the parent.
                serializeViewNode(child, discoverySet, resolveSpecialArray(currentNode, children, specialElementsJsonArray), textsWithElementsInfo)
            }

            putChildren(children, currentNode)
        }

        // The node is appended only after all of its children have been processed.
        appendElement(currentNode, specialElementsJsonArray)
    }

    override fun serializeRootViews(
        rootViews: Set<View>,
        textsWithElementsInfo: JSONArray,
        childElements: JSONArray
    ) {
        for (rootView in rootViews){
            // Each root gets a fresh discovery set, so a view reachable from two roots can appear
            // under both of them.
            serializeViewTree(rootView, mutableSetOf(), childElements, textsWithElementsInfo)
        }
    }
}
