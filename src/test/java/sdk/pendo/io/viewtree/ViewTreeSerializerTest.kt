/*
 * Tests ViewTreeSerializer on real view hierarchies in a Robolectric activity. show() sets a
 * LinearLayout of the given views as the content and lays it out. serialize() runs the serializer
 * on that root with the capture and nested-text options under test, filling texts and elements.
 * The tests check that capture mode nests children in drawing order and skips the showing guide,
 * gone views and fully transparent views, and that non-capture mode lists elements flat but keeps
 * a clickable element's texts. They also check that a generated id is left out and that
 * serializing from inside a layout pass completes.
 */
package sdk.pendo.io.viewtree

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.pendo.io.actions.VisualGuidesManager

/** Draws its children last to first. */
class ReversedFrameLayout(context: Context) : FrameLayout(context) {
    init {
        isChildrenDrawingOrderEnabled = true
    }

    /**
     * Maps drawing position 0 to the last child, so two children draw second first, then first.
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int) = childCount - 1 - drawingPosition
}

@RunWith(RobolectricTestRunner::class)
class ViewTreeSerializerTest {
    /**
     * Each test instance builds its own activity and starts with empty arrays.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val texts = JSONArray()
    private val elements = JSONArray()

    private fun text(value: String) = TextView(activity).apply { text = value }

    /**
     * Replaces the content on each call and idles so the views are measured and laid out before
     * they are serialized.
     */
    private fun show(vararg views: View) = LinearLayout(activity).apply {
        views.forEach { addView(it) }
        activity.setContentView(this)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only excludeNestedText and forCapture vary between tests; the other arguments are the same
     * in every call.
     */
    private fun serialize(root: View, forCapture: Boolean, excludeNestedText: Boolean = false) =
        ViewTreeSerializer(arrayListOf(), ViewPager.SimpleOnPageChangeListener(), false, excludeNestedText, true, forCapture)
            .serializeRootViews(setOf(root), texts, elements)

    /**
     * optString gives an empty string for an element with no text, and the expected lists rely on
     * that.
     */
    private fun JSONArray.strings(key: String) = (0 until length()).map { getJSONObject(it).optString(key) }

    @After
    fun noGuide() {
        // The showing guide lives on VisualGuidesManager's shared instance, so it is reset here so
        // that it doesn't reach later tests.
        VisualGuidesManager.getInstance().showingGuide = null
    }

    @Test
    fun captureNestsTheTreeWithoutSkippedOrHiddenViewsInDrawingOrder() {
        val guide = FrameLayout(activity).apply { addView(text("guide text")) }
        // Making this frame the showing guide is what keeps it and its text out of the result.
        VisualGuidesManager.getInstance().showingGuide = guide
        val gone = FrameLayout(activity).apply { addView(text("gone")); visibility = View.GONE }
        val transparent = text("transparent").apply { alpha = 0f }
        val stacked = ReversedFrameLayout(activity).apply { addView(text("first")); addView(text("second")) }
        val root = show(text("Hello"), guide, gone, transparent, stacked)

        serialize(root, forCapture = true)

        // Capture mode yields a single element, the root, with the rest nested under children.
        assertEquals(1, elements.length())
        val children = elements.getJSONObject(0).getJSONArray("children")
        // Only Hello and the reversed frame remain, and the frame has no text of its own.
        assertEquals(listOf("Hello", ""), children.strings("text"))
        // Children follow drawing order, not the order in which they were added.
        assertEquals(listOf("second", "first"), children.getJSONObject(1).getJSONArray("children").strings("text"))
        assertEquals(listOf("Hello", "second", "first"), texts.strings("text"))
    }

    @Test
    fun elementsAreListedFlatButAClickableOneKeepsItsTexts() {
        val button = FrameLayout(activity).apply { addView(text("Pay")); setOnClickListener {} }
        val root = show(text("Total"), button)

        serialize(root, forCapture = false, excludeNestedText = true)

        assertEquals(listOf("Total", "", ""), elements.strings("text")) // the text, the button, the root
        // Even with excludeNestedText, the clickable frame keeps Pay among its children, while Pay
        // stays out of texts.
        assertEquals(listOf("Pay"), elements.getJSONObject(1).getJSONArray("children").strings("text"))
        assertFalse(elements.getJSONObject(2).has("children"))
        assertEquals(listOf("Total"), texts.strings("text"))
    }

    @Test
    fun aViewWithAGeneratedIdSerializesWithoutId() {
        // generateViewId gives an id that names no resource, and the test expects no id key for
        // such a view.
        val root = show(text("Hello").apply { id = View.generateViewId() })

        serialize(root, forCapture = true)

        val hello = elements.getJSONObject(0).getJSONArray("children").getJSONObject(0)
        assertEquals("Hello", hello.getString("text"))
        assertFalse(hello.has("id"))
    }

    @Test(timeout = 30_000) // fails, rather than hangs, if the serializer waits for the layout it is inside
    fun serializesOnTheMainThreadFromInsideALayoutPass() {
        val root = object : FrameLayout(activity) {
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)
                // isInLayout holds only during the pass itself, and the empty-elements check stops
                // later layout passes from serializing again.
                if (isInLayout && elements.length() == 0) serialize(this, forCapture = true)
            }
        }
        show(root.apply { addView(text("Hello")) })

        assertEquals(listOf("Hello"), texts.strings("text"))
    }
}
