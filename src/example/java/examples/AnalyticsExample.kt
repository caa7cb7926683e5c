/*
 * Drives a host screen under Robolectric. A vertical LinearLayout holds a TextView, a Button and a
 * ComposeView showing TaggedColumn, so the SDK sees classic views and tagged composables side by
 * side. Once the main looper has run layout, the compose semantics scanner and the view tree
 * serializer each fill JSON arrays, which are printed. A progress dialog fragment is then
 * registered with FloatingListenerButton, and CaptureResultHandler puts the success state into it.
 * A tap on the success icon's parent shows whether the dialog closes, and a capture failure adds a
 * separate fragment tagged "error".
 */
package examples

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.semantics
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.pendo.io.R
import sdk.pendo.io.activity.ActivityTracker
import sdk.pendo.io.compose.SemanticsTreeScanner
import sdk.pendo.io.dialogs.DialogFragmentFactory
import sdk.pendo.io.pendoTagKey
import sdk.pendo.io.screenshot.CaptureResultHandler
import sdk.pendo.io.viewtree.ViewTreeSerializer
import sdk.pendo.io.views.listener.FloatingListenerButton

/** Two tagged composables stacked in a 200-wide column, 60 high each. */
@Composable
fun TaggedColumn(vararg tags: String) {
    // Each tag becomes an empty child Layout that carries the tag under pendoTagKey in its
    // semantics and sizes itself to 200 by 60; these are the elements the semantics scanner reads.
    Layout({ tags.forEach { tag -> Layout({}, Modifier.semantics { this[pendoTagKey] = tag }) { _, _ -> layout(200, 60) {} } } }) { measurables, _ ->
        val placeables = measurables.map { it.measure(androidx.compose.ui.unit.Constraints()) }
        // Children stack at y = 60 * i, so two tags give a 200 by 120 column with the second child
        // starting at y 60.
        layout(200, 60 * placeables.size) { placeables.forEachIndexed { i, placeable -> placeable.place(0, 60 * i) } }
    }
}

/** A host screen with tagged composables and classic views: scanned, serialized, then both capture dialogs. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    /**
     * Runs every task already queued on the paused main looper. Layout, fragment transactions and
     * click handling only happen once this is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // Registered before the activity is built, so the tracker receives this activity's
        // lifecycle callbacks from creation on.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val composeView = ComposeView(activity).apply { setContent { TaggedColumn("promo banner", "checkout button") } }
        val screen = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "Order total: 42.00" })
            addView(Button(activity).apply { text = "Pay" })
            addView(composeView)
        }
        activity.setContentView(screen)
        idle()

        val composeElements = JSONArray()
        // Scans the ComposeView's semantics tree on the main dispatcher and appends what it finds
        // into composeElements.
        SemanticsTreeScanner(Dispatchers.Main.immediate).createJsonFromViewAndScan(composeView, composeElements, null, true)
        println("Compose elements: ${composeElements.toString(2)}")

        val texts = JSONArray()
        val tree = JSONArray()
        // Given an empty list and a page change listener that does nothing, the serializer walks
        // the root set and fills texts and tree, which are printed separately.
        ViewTreeSerializer(arrayListOf(), ViewPager.SimpleOnPageChangeListener(), false, false, true, true)
            .serializeRootViews(setOf<View>(screen), texts, tree)
        println("View tree: ${tree.toString(2)}")
        println("Texts: $texts")

        // Built from the framework layouts simple_list_item_1 and text1. It is a framework
        // DialogFragment shown through the deprecated activity.fragmentManager, hence the
        // suppression on the class.
        val progress = DialogFragmentFactory.createDialogFragment(android.R.layout.simple_list_item_1, android.R.id.text1)
        progress.show(activity.fragmentManager, "progress")
        idle()
        // Registered only after the idle has run the show transaction, so the fragment's dialog
        // exists when the success view is looked up in it.
        FloatingListenerButton.setProgressDialog(progress)
        CaptureResultHandler().showSuccessOnMainThread()
        idle()
        // The icon is found in the progress dialog's own view hierarchy; its printed width and
        // height show whether it was laid out.
        val success = progress.dialog.findViewById<ImageView>(R.id.imageViewSuccess)
        println("Success dialog showing: ${progress.dialog.isShowing}, icon ${success.width}x${success.height}")
        (success.parent as View).performClick()
        idle()
        // isAdded becomes false once the fragment is removed, so true here means the tap dismissed
        // the dialog.
        println("Success dialog closed by a tap: ${!progress.isAdded}")

        CaptureResultHandler().showCaptureFailure()
        idle()
        // Failure uses its own fragment tagged "error" rather than the progress dialog; the cast
        // throws if no fragment has that tag.
        val failure = activity.fragmentManager.findFragmentByTag("error") as android.app.DialogFragment
        println("Failure dialog showing: ${failure.dialog.isShowing}")
    }
}
