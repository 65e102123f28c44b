/*
 * Holds an optional DashboardCommand next to the shared tab fields and sends the tab through an
 * Android Parcel. writeToParcel writes the shared fields through writeParcel and then the command.
 * The Parcel constructor reads them back in the same order, and CREATOR rebuilds single instances
 * and arrays.
 */
package gr.dorbeno.sfa.commands.appcommands.details.informations

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand

class DashboardTab (
        title: String,
        id: String,
        seqNum: Int,
        path : String,
        @JvmField val command : DashboardCommand?
) : InformationTab(title, id, seqNum, path) {

    override val type
        get() = TabType.DASHBOARD

    /**
     * Reads must follow writeToParcel's order: title, id, seqNum, path, then the command; a string
     * read as null becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readParcelable(DashboardCommand::class.java.classLoader))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeParcel(dest)
        dest.writeParcelable(command, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DashboardTab> {
        override fun createFromParcel(`in`: Parcel) : DashboardTab {
            return DashboardTab(`in`)
        }

        override fun newArray(size: Int): Array<DashboardTab?> {
            return arrayOfNulls(size)
        }
    }
}
