/*
 * Holds a map tab's settings: an optional QueryParts query, a dataKey, a layout, latitude and
 * longitude column names, and a draw-icon flag. writeToParcel writes the shared fields and then
 * these six values in a fixed order. The Parcel constructor reads them back in that same order, so
 * the two must change together.
 */
package gr.dorbeno.sfa.commands.appcommands.details.informations

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.query.QueryParts

class MapTab (
        title: String,
        id: String,
        seqNum: Int,
        path : String,
        val query : QueryParts?,
        @JvmField val dataKey : String?,
        @JvmField val layout : String,
        @JvmField val latitudeColumn : String,
        @JvmField val longitudeColumn : String,
        @JvmField val showDrawIconOnMap : Boolean
) : InformationTab(title, id, seqNum, path) {

    override val type
        get() = TabType.MAP

    /**
     * A null query written by writeToParcel reads back as null. A null dataKey
     * comes back as an empty string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readParcelable<QueryParts>(QueryParts::class.java.classLoader),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte())

    /**
     * Writes in the order the constructor reads. The boolean goes out as a byte, 1 for true and 0
     * for false, and the constructor's readByte check reads any non-zero byte back as true.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeParcel(dest)
        dest.writeParcelable(query, flags)
        dest.writeString(dataKey)
        dest.writeString(layout)
        dest.writeString(latitudeColumn)
        dest.writeString(longitudeColumn)
        dest.writeByte(if (showDrawIconOnMap) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MapTab> {
        override fun createFromParcel(`in`: Parcel) : MapTab {
            return MapTab(`in`)
        }

        override fun newArray(size: Int): Array<MapTab?> {
            return arrayOfNulls(size)
        }
    }
}
