/*
 * Scans Jetpack Compose semantics trees found inside Android views and appends a JSON object for
 * each node tagged with pendoTagKey to a caller's JSONArray. createJsonFromViewAndScan finds
 * AndroidComposeView children of a ComposeView and calls scanComposeViewBlocking. That method
 * takes the unmerged semantics root and walks it recursively, building each node's JSON from its
 * tag data and window bounds. Separately, checkForGuidePositionChange compares a stored anchor's
 * position with its current bounds. The tree helpers check for the main looper and, off it, only
 * log and return nothing.
 */
package sdk.pendo.io.compose

import android.os.Looper
import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import sdk.pendo.io.actions.VisualGuidesManager
import sdk.pendo.io.events.IdentificationData
import sdk.pendo.io.listeners.views.OnElementInScreenFoundListener
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.pendoTagKey

/**
 * The dispatcher runs the scan in scanComposeViewBlocking; the default Main lets the helpers'
 * main-looper checks pass.
 */
class SemanticsTreeScanner(private val dispatcher: CoroutineDispatcher = Dispatchers.Main) {

    companion object {
        private val TAG = "SemanticsTreeScanner"
    }

    /**
     * Sets "clickable" true only when some config entry's key name contains "pendoTagKey". An
     * untagged node gets false plus the texts and info derived from an empty IdentificationData.
     */
    private fun addModifiersInfoToJson(node: SemanticsNode, jsonObject: JSONObject) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(TAG, "addModifiersInfoToJson not running on the main thread" )
            return
        }
        // Build retro element texts
        val identificationData = IdentificationData()
        var isClickable = false
        node.config.forEach { entry ->
            if(entry.key.name.contains("pendoTagKey")) {
                identificationData.setJetPackComposeModifierAndText(node.config[pendoTagKey])
                isClickable = true
            }
        }

        jsonObject.put("clickable", isClickable)

        val retroElementTexts = identificationData.createRetroElementTexts()
        jsonObject.put("retroElementTexts", retroElementTexts)

        val retroElementInfoJson = identificationData.toJSON()
        // The info JSON is stored only after passing through RetroInfoEncoder, never in its raw
        // form.
        val obfuscatedRetroElementInfoJson = RetroInfoEncoder.obfuscate(retroElementInfoJson)
        jsonObject.put("retroElementInfo", obfuscatedRetroElementInfoJson)


    }

    /**
     * Synchronized, so overlapping callers cannot both remove and refresh the same guide. Bounds
     * of null, meaning the reference is not a SemanticsNode, count as movement. For example, with
     * a stored x=10, y=40 and a new left=10, top=52, the guide is removed and refreshed.
     */
    @Synchronized
    fun checkForGuidePositionChange() {
        val anchorInfo = GuideStateHolder.instance.getAnchorInfo()
        if(anchorInfo != null) {
            val newAnchorElementBounds = getBoundsFromReference(anchorInfo.reference)
            if(newAnchorElementBounds == null ||
                (newAnchorElementBounds.left != anchorInfo.x || newAnchorElementBounds.top != anchorInfo.y )) {
                PendoLogger.d(TAG, "checkForGuidePositionChange anchorView did move, updating guide.. ")

                VisualGuidesManager.getInstance().removeShowingGuide()
                GuideStateHolder.instance.refreshGuide()
            } else {
                PendoLogger.d(TAG, "checkForGuidePositionChange anchorView did not move")
            }
        }
    }

    private fun addComposablePositionPropertiesToJson(node: SemanticsNode, jsonObject: JSONObject) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(TAG, "addComposablePositionPropertiesToJson not running on the main thread" )
            return
        }

        val elementBounds = node.boundsInWindow
        // Sizes are truncated to Int first, so a 0.6-pixel-wide node counts as zero and gets no
        // "position" key.
        if(elementBounds.width.toInt() != 0 && elementBounds.height.toInt() != 0) {
            val positionJsonObject = JSONObject()
            positionJsonObject.put("left", elementBounds.left)
            positionJsonObject.put("top", elementBounds.top)
            positionJsonObject.put("width", elementBounds.width)
            positionJsonObject.put("height", elementBounds.height)

            jsonObject.put("position", positionJsonObject)
        }
    }

    fun isComposeView(view: View):Boolean {
        return view is ComposeView
    }

    /**
     * Returns null off the main thread, when the tag is missing or empty, or when building throws.
     * The exception is logged and not rethrown, so one bad node does not stop the scan.
     */
    private fun createJsonFromSemanticsNode(node: SemanticsNode): JSONObject? {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(TAG, "createJsonFromSemanticsNode not running on the main thread" )
            return null
        }
        try {
            val jsonObject = JSONObject()

            val text = node.config.getOrNull(pendoTagKey)
            if (text == null || text.isEmpty()) return null

            addModifiersInfoToJson(node, jsonObject)
            addComposablePositionPropertiesToJson(node, jsonObject)

            return jsonObject
        } catch (e: Exception) {
            PendoLogger.e(e, "$TAG createJsonFromSemanticsNode" , e.message )
        }
        return null
    }

    fun scanComposeViewBlocking(androidComposeView: View, finalTree : JSONArray, onViewFoundListener: OnElementInScreenFoundListener?, forCapture: Boolean) {
        // runBlocking makes the caller wait until the whole tree has been appended to finalTree.
        runBlocking(dispatcher) {
            // A view that is not a RootForTest, or that has no semantics owner, is skipped
            // silently. Using the unmerged root keeps every tagged descendant as a separate node.
            val rootNode = (androidComposeView as? RootForTest)?.semanticsOwner?.unmergedRootSemanticsNode
            rootNode?.let { scanSemanticsTreeAndAddViewJsonToTree(it, finalTree, onViewFoundListener, forCapture) }
        }
    }

    fun createJsonFromViewAndScan(view: View, tree: JSONArray, onViewFoundListener: OnElementInScreenFoundListener?, forCapture: Boolean) {
        if(view is ComposeView) {
            // Only direct children are checked; deeper AndroidComposeViews are not reached from
            // here.
            for (child in view.children) {
                if(isViewAndroidComposeView(child)) {
                    PendoLogger.d(TAG, "createJsonFromViewAndScan AndroidComposeView found - $view" )
                    scanComposeViewBlocking(child, tree, onViewFoundListener, forCapture)
                }
            }
        }
    }

    fun getBoundsFromReference(reference : Any?): Rect? {
        val node = reference as? SemanticsNode
        node?.let {
            return it.boundsInWindow
        }
        return null
    }

    fun isViewAndroidComposeView(view: View):Boolean {
        try {
            val classNameToCheck = "androidx.compose.ui.platform.AndroidComposeView"
            // Compares the exact runtime class name, so a subclass of that class does not match.
            return (view.javaClass.name == classNameToCheck)
        } catch (e: Exception) {
            PendoLogger.d(TAG, "isViewAndroidComposeView failed to get class name for view $view" )
        }
        return false
    }

    /**
     * Visits nodes depth-first in pre-order, so a parent's JSON is appended before its children's.
     * Untagged nodes add nothing, but their children are still scanned.
     */
    private fun scanSemanticsTreeAndAddViewJsonToTree(node: SemanticsNode,
                                                      finalTree : JSONArray,
                                                      onViewFoundListener: OnElementInScreenFoundListener?,
                                                      forCapture: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(TAG, "scanSemanticsTreeAndAddRelevantViewJsonsToTree not running on the main thread" )
            return
        }
        val jsonViewObject = createJsonFromSemanticsNode(node)

        jsonViewObject?.let {
            PendoLogger.d(TAG, "scanSemanticsTreeAndAddViewJsonToTree adding the following to the jsonTree - $jsonViewObject" )
            JsonTreeUtils.appendJson(finalTree, jsonViewObject)

            // The live SemanticsNode is attached only outside capture mode, after the object has
            // been appended, so other code can later read it as a reference.
            if(!forCapture) {
                JsonTreeUtils.putValue(jsonViewObject, "semanticsNode", node)
            }
            // The listener receives an empty WeakReference because a semantics node has no backing
            // View.
            onViewFoundListener?.onViewFound(jsonViewObject, WeakReference(null))
        }

        // scan child nodes recursively
        for (it in node.children) {
            scanSemanticsTreeAndAddViewJsonToTree(it, finalTree, onViewFoundListener, forCapture)
        }
    }

}
