/*
 * Holds an optional ListCommand next to the shared tab fields. The tab is written to an Android
 * Parcel as the shared fields followed by the command, and read back in that order.
 */
package gr.dorbeno.sfa.commands.appcommands.details.informations

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.commands.appcommands.ListCommand

class ListTab (
        title: String,
        id: String,
        seqNum: Int,
        path : String,
        val command : ListCommand?
) : InformationTab(title, id, seqNum, path) {

    override val type
        get() = TabType.LIST

    /**
     * Reads the four shared fields, then the command, matching the order used in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readParcelable(ListCommand::class.java.classLoader))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeParcel(dest)
        dest.writeParcelable(command, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ListTab> {
        override fun createFromParcel(`in`: Parcel) : ListTab{
            return ListTab(`in`)
        }

        override fun newArray(size: Int): Array<ListTab?> {
            return arrayOfNulls(size)
        }
    }
}
