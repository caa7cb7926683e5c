/*
 * User credentials handed to AbeAI.authenticate, with hand-written Parcelable support so they can
 * be written to and read from a Parcel.
 */
package ai.abe.sdk.android.abe

import android.os.Parcel
import android.os.Parcelable

data class User(
    val id: String,
    val authToken: String,
    val firstName: String? = null,
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The write order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(authToken)
        dest.writeString(firstName)
    }

    companion object CREATOR : Parcelable.Creator<User> {
        /**
         * The !! makes a parcel lacking id or authToken throw NullPointerException, while
         * firstName may come back null.
         */
        override fun createFromParcel(source: Parcel) =
            User(
                id = source.readString()!!,
                authToken = source.readString()!!,
                firstName = source.readString()
            )

        override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
    }
}
