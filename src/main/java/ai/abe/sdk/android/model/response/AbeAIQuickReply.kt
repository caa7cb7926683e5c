/*
 * A Parcelable quick reply; the nested Payload must also be Parcelable for the outer class to be
 * written to a Parcel.
 */
package ai.abe.sdk.android.model.response

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AbeAIQuickReply constructor(
    val type: String,
    val payload: Payload
) : Parcelable {

    @Parcelize
    data class Payload(
        val text: String,
        val intent: String
    ) : Parcelable
}
