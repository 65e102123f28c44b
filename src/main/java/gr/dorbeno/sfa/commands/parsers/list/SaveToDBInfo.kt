/*
 * Holds a table name and a clear filter, read from XML element attributes or restored from a
 * Parcel, so the pair can pass between Android components.
 */
package gr.dorbeno.sfa.commands.parsers.list

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.XmlPullUtils

data class SaveToDBInfo
constructor(
        val table: String?,
        val clearFilter: String?) : Parcelable {

    // Both fields are nullable, matching what the attribute lookups may return.
    internal constructor(xml: XmlPullUtils) : this(
            xml.getAttributeValue("table"),
            xml.getAttributeValue("clearFilter"))

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel: table first, then
        // clearFilter.
        parcel.writeString(this.table)
        parcel.writeString(this.clearFilter)
    }

    class Creator : Parcelable.Creator<SaveToDBInfo> {
        override fun createFromParcel(source: Parcel): SaveToDBInfo {
            return SaveToDBInfo(source.readString(), source.readString())
        }

        override fun newArray(size: Int): Array<SaveToDBInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaveToDBInfo> = Creator()
    }
}
