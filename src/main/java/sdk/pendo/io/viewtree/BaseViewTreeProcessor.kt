package sdk.pendo.io.viewtree

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.json.JSONArray
import org.json.JSONObject
import sdk.pendo.io.actions.VisualGuidesManager

/**
 * The rules of a view-tree walk: which views are skipped or hidden, what a view's JSON holds and
 * where a child's JSON goes.
 */
abstract class BaseViewTreeProcessor(
    protected val fragmentsInfoList: ArrayList<FragmentInfo>,
    protected val viewPagerOnPageSelectedListener: ViewPager.OnPageChangeListener,
    protected val isRespondToScrollChangeEventsForScreenId: Boolean,
    protected val excludeNestedText: Boolean,
    protected val shouldIncludeText: Boolean,
    protected val isForCapture: Boolean,
) {

    /**
     * Subclasses fill both arrays from the given roots through the helpers below.
     */
    abstract fun serializeRootViews(rootViews: Set<View>, textsWithElementsInfo: JSONArray, childElements: JSONArray)

    /** No view, or the SDK's own guide, which is not part of the host's screen. */
    protected fun isSkipped(view: View?): Boolean =
        view == null || view === VisualGuidesManager.getInstance().showingGuide

    /**
     * INVISIBLE and GONE both count as hidden, and so does a VISIBLE view at zero alpha.
     */
    protected fun isHidden(view: View): Boolean = view.visibility != View.VISIBLE || view.alpha == 0f

    protected fun addViewAttributes(view: View, node: JSONObject) {
        node.put("className", view.javaClass.name)
        // A generated id (View.generateViewId) is no resource and is left out.
        if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.onSuccess { node.put("id", it) }
        // Coordinates are relative to the view's window, not to the screen.
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        node.put("position", JSONObject().put("left", location[0]).put("top", location[1])
            .put("width", view.width).put("height", view.height))
        node.put("clickable", view.isClickable)
        // Matched by identity against each fragment's root view; if a view is listed twice, the
        // first entry's name wins.
        fragmentsInfoList.firstOrNull { it.view === view }?.let { node.put("fragment", it.name) }
        // Any TextView subclass counts, so a Button or EditText also gives its current text.
        if (shouldIncludeText && view is TextView) node.put("text", view.text.toString())
        // The scroll keys are written only when non-zero, so a missing key means 0.
        if (isRespondToScrollChangeEventsForScreenId && (view.scrollX != 0 || view.scrollY != 0)) {
            node.put("scrollX", view.scrollX).put("scrollY", view.scrollY)
        }
        if (view is ViewPager) {
            node.put("currentItem", view.currentItem)
            // A page change makes a new screen; removed first so the listener is added once.
            view.removeOnPageChangeListener(viewPagerOnPageSelectedListener)
            view.addOnPageChangeListener(viewPagerOnPageSelectedListener)
        }
    }

    /** A text view's text and class; with excludeNestedText, texts inside a clickable element are left to it. */
    protected fun addTextsWithElements(view: View, textsWithElementsInfo: JSONArray) {
        // Blank text is skipped even when texts are included.
        if (!shouldIncludeText || view !is TextView || view.text.isNullOrBlank()) return
        // Only ancestors are checked, not the view itself. A parent that is not a View ends the
        // check at the top of the tree without counting.
        if (excludeNestedText && generateSequence(view.parent) { it.parent }.any { (it as? View)?.isClickable == true }) return
        textsWithElementsInfo.put(JSONObject().put("text", view.text.toString()).put("className", view.javaClass.name))
    }

    /** A capture nests every child; otherwise elements are listed flat, but a clickable one keeps its children. */
    protected fun resolveSpecialArray(currentNode: JSONObject, children: JSONArray, specialElementsJsonArray: JSONArray): JSONArray =
        if (isForCapture || currentNode.optBoolean("clickable")) children else specialElementsJsonArray

    protected fun putChildren(children: JSONArray, currentNode: JSONObject) {
        // An empty child list leaves the key out, so no node carries "children": [].
        if (children.length() > 0) currentNode.put("children", children)
    }

    protected fun appendElement(currentNode: JSONObject, elements: JSONArray) {
        elements.put(currentNode)
    }
}
