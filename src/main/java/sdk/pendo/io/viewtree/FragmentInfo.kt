package sdk.pendo.io.viewtree

import android.view.View

/** A fragment on screen: its name and its root view. */
class FragmentInfo(val name: String, val view: View)
