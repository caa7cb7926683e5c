/*
 * Contract for holder companions giving the layout each holder inflates.
 */
package ai.abe.sdk.android.view.messages

import androidx.annotation.Keep
import androidx.annotation.LayoutRes

@Keep
internal interface ViewTypeCompanion {
    @get:LayoutRes
    val layoutResId: Int
}
