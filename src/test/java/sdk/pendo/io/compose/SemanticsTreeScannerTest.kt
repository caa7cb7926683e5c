/*
 * Tests SemanticsTreeScanner on a Compose screen built from Element: an untagged root holding a
 * tagged title, which holds a tagged pay button whose x offset and presence come from mutable
 * state. showScreen() puts the screen into a Robolectric activity, and idle() recomposes and lays
 * it out again after each state change. scan() turns the tree into a JSON array and reports each
 * tagged node to a listener that records it. The guide tests anchor a guide view at the button
 * through GuideStateHolder, then check that checkForGuidePositionChange keeps, moves or removes
 * the guide as the button stays, moves or disappears.
 */
package sdk.pendo.io.compose

import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.pendo.io.actions.VisualGuidesManager
import sdk.pendo.io.listeners.views.OnElementInScreenFoundListener
import sdk.pendo.io.pendoTagKey

/** A 100 x 40 element at (x, y) in its parent, tagged unless [tag] is null; a root fills its view. */
@Composable
fun Element(tag: String?, x: Int, y: Int, content: @Composable () -> Unit = {}) {
    // Only elements with a tag carry pendoTagKey, and the scan test expects the untagged root to
    // be left out.
    val tagged = if (tag == null) Modifier else Modifier.semantics { this[pendoTagKey] = tag }
    // Places the element at (x, y) within its parent, so the button's 10 x 20 offset appears in
    // its window position.
    val placed = Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) { placeable.place(x, y) }
    }
    // Children are measured with empty Constraints, so each nested element keeps its own 100 x 40
    // size instead of stretching to its parent's minimum.
    Layout(content, placed.then(tagged)) { measurables, constraints ->
        val placeables = measurables.map { it.measure(Constraints()) }
        layout(maxOf(100, constraints.minWidth), maxOf(40, constraints.minHeight)) { placeables.forEach { it.place(0, 0) } }
    }
}

@RunWith(RobolectricTestRunner::class)
class SemanticsTreeScannerTest {
    /**
     * With Main.immediate, work the scanner dispatches while already on the main thread runs at
     * once instead of being queued.
     */
    private val scanner = SemanticsTreeScanner(Dispatchers.Main.immediate)
    /**
     * Holds every element the listener reports, together with the view reference it was given.
     */
    private val found = mutableListOf<Pair<JSONObject, WeakReference<View>>>()
    private val listener = object : OnElementInScreenFoundListener {
        override fun onViewFound(elementJson: JSONObject, view: WeakReference<View>) {
            found += elementJson to view
        }
    }
    /**
     * The tests change these to move or remove the button, and each change needs an idle()
     * afterwards so it is recomposed and laid out.
     */
    private val buttonX = mutableStateOf(10)
    private val showButton = mutableStateOf(true)
    private lateinit var composeView: ComposeView

    @Before
    fun showScreen() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        composeView = ComposeView(activity)
        composeView.setContent {
            Element(null, 0, 0) {
                Element("screen title", 0, 0) {
                    if (showButton.value) Element("pay button", buttonX.value, 20)
                }
            }
        }
        activity.setContentView(composeView)
        idle()
    }

    /** Recomposes, then lays out as a draw pass would (Robolectric draws nothing). */
    private fun idle() {
        // The first idle runs the pending recomposition, and the second runs the layout requested
        // in between.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        composeView.getChildAt(0).requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
    }

    /**
     * forCapture decides whether each JSON element keeps its live SemanticsNode; the guide tests
     * scan with false to get that node.
     */
    private fun scan(forCapture: Boolean): JSONArray =
        JSONArray().also { scanner.createJsonFromViewAndScan(composeView, it, listener, forCapture) }

    @Test
    fun scanAddsEachTaggedNodeAndTellsTheListener() {
        assertTrue(scanner.isComposeView(composeView))
        val tree = scan(forCapture = false)

        assertEquals(2, tree.length()) // the untagged root is left out
        // Index 1 is the button, after the title, so a parent is listed before its child.
        val button = tree.getJSONObject(1)
        assertTrue(button.getBoolean("clickable"))
        assertEquals("pay button", button.getJSONArray("retroElementTexts").getString(0))
        val info = JSONObject().put("jetpackComposeModifier", "pay button").put("text", "pay button")
        // retroElementInfo must be Base64 without line breaks of a JSON object that holds the tag
        // as both the modifier and the text.
        assertEquals(Base64.encodeToString(info.toString().toByteArray(), Base64.NO_WRAP), button.getString("retroElementInfo"))
        val position = button.getJSONObject("position")
        val window = IntArray(2).also { composeView.getLocationInWindow(it) }
        // Positions are in window coordinates: the ComposeView's window offset plus the button's
        // offset of 10 and 20, since the title sits at 0, 0 inside the root.
        assertEquals(window[0] + 10.0, position.getDouble("left"), 0.0)
        assertEquals(window[1] + 20.0, position.getDouble("top"), 0.0)
        assertEquals(100.0, position.getDouble("width"), 0.0)
        assertTrue(button.get("semanticsNode") is SemanticsNode)
        assertEquals(2, found.size)
        assertSame(button, found[1].first)
        // A Compose node reaches the listener with an empty view reference.
        assertNull(found[1].second.get())

        // A capture scan leaves the live node out of the JSON.
        assertFalse(scan(forCapture = true).getJSONObject(1).has("semanticsNode"))
        assertFalse(scanner.isComposeView(View(composeView.context)))
    }

    /**
     * Anchors a guide at the button's current bounds. The lambda adds the guide view to the
     * ComposeView's parent and records it as the showing guide, so a later check can see whether
     * the guide was removed or shown again.
     */
    private fun showGuideAtButton(): View {
        val node = scan(forCapture = false).getJSONObject(1).get("semanticsNode") as SemanticsNode
        val bounds = scanner.getBoundsFromReference(node)!!
        val guide = View(composeView.context)
        GuideStateHolder.instance.showGuide(GuideStateHolder.AnchorInfo(node, bounds.left, bounds.top)) { _ ->
            (composeView.parent as ViewGroup).addView(guide)
            VisualGuidesManager.getInstance().showingGuide = guide
        }
        return guide
    }

    @Test
    fun guideStaysWhileItsAnchorStays() {
        val guide = showGuideAtButton()
        // Nothing has changed, so the guide must stay attached.
        scanner.checkForGuidePositionChange()
        assertSame(composeView.parent, guide.parent)
    }

    @Test
    fun movedAnchorRefreshesTheGuideAtItsNewPlace() {
        val guide = showGuideAtButton()
        // Moves the button from x 10 to x 30, and the stored anchor must follow to the new window
        // x.
        buttonX.value = 30
        idle()
        scanner.checkForGuidePositionChange()

        assertEquals(IntArray(2).also { composeView.getLocationInWindow(it) }[0] + 30f, GuideStateHolder.instance.getAnchorInfo()!!.x)
        assertSame(composeView.parent, guide.parent) // removed, then shown again
        assertSame(guide, VisualGuidesManager.getInstance().showingGuide)
    }

    @Test
    fun vanishedAnchorRemovesTheGuide() {
        val guide = showGuideAtButton()
        // Hiding the button removes its tagged node, so the anchor can no longer be found.
        showButton.value = false
        idle()
        scanner.checkForGuidePositionChange()

        // The guide is detached, and both the showing guide and the stored anchor are cleared.
        assertNull(guide.parent)
        assertNull(VisualGuidesManager.getInstance().showingGuide)
        assertNull(GuideStateHolder.instance.getAnchorInfo())
    }
}
