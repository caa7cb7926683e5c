package sdk.pendo.io.compose

import androidx.compose.ui.semantics.SemanticsNode

/** Holds the showing guide's anchor and shows the guide again where its anchor now is. */
class GuideStateHolder {

    /** The anchor's node (or other reference) and the window position the guide was placed at. */
    class AnchorInfo(val reference: Any?, val x: Float, val y: Float)

    private var anchorInfo: AnchorInfo? = null
    private var show: ((AnchorInfo) -> Unit)? = null

    fun getAnchorInfo(): AnchorInfo? = anchorInfo

    /** Shows a guide at [anchor] through [show], and keeps both for refreshGuide. */
    fun showGuide(anchor: AnchorInfo, show: (AnchorInfo) -> Unit) {
        anchorInfo = anchor
        this.show = show
        // Both are stored before show runs, so anything show calls sees the new anchor.
        show(anchor)
    }

    /** Shows the guide again at its anchor node's current place; an anchor that left the screen ends it. */
    fun refreshGuide() {
        val anchor = anchorInfo ?: return
        val show = show ?: return
        // An anchor that isn't a SemanticsNode can't be measured again, so it ends the guide.
        val node = anchor.reference as? SemanticsNode
        if (node == null || !node.layoutInfo.isAttached) {
            // Only the state is dropped; a guide already drawn is not removed here.
            anchorInfo = null
            this.show = null
            return
        }
        val bounds = node.boundsInWindow
        // Keeps the same node at its bounds' top-left. For example, bounds (40, 120)-(200, 160)
        // give x 40 and y 120.
        showGuide(AnchorInfo(node, bounds.left, bounds.top), show)
    }

    companion object {
        val instance = GuideStateHolder()
    }
}
