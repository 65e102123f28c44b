/*
 * A tab that carries only the shared InformationTab fields, reports TabType.DETAILS, and goes
 * through an Android Parcel.
 */
package gr.dorbeno.sfa.commands.appcommands.details.informations

import android.os.Parcel
import android.os.Parcelable

class DetailsTab (
        title: String,
        id: String,
        seqNum: Int,
        path : String
) : InformationTab(title, id, seqNum, path) {

    override val type
        get() = TabType.DETAILS

    /**
     * Reads title, id, seqNum and path in the order writeParcel writes them; a string read as null
     * becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "")

    /**
     * flags goes unused here because no nested Parcelable is written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeParcel(dest)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DetailsTab> {
        override fun createFromParcel(`in`: Parcel) : DetailsTab {
            return DetailsTab(`in`)
        }

        override fun newArray(size: Int): Array<DetailsTab?> {
            return arrayOfNulls(size)
        }
    }
}
