/*
 * Carries one item's id, code, description and stock balance, built either from a cursor row or
 * from a Parcel so it can be passed between Android components.
 */
package gr.dorbeno.sfa.exvan

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.getInt
import gr.dorbeno.sfa.utils.getString
import gr.dorbeno.sfa.utils.getUUID
import java.util.UUID

data class ItemBalance(
        val id: UUID,
        val code: String?,
        val description: String?,
        val balance: Int
) : Parcelable {

    /**
     * Reads the ItemId, Code, Description and Balance columns by name, so the query behind the
     * cursor must select those columns.
     */
    constructor(cursor: Cursor): this(
            id = cursor.getUUID("ItemId"),
            code = cursor.getString("Code"),
            description = cursor.getString("Description"),
            balance = cursor.getInt("Balance")
    )

    override fun describeContents(): Int = 0

    /**
     * Field order here must match the reads in createFromParcel, because Parcel values are read
     * back by position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.let {
            it.writeSerializable(id)
            it.writeString(code)
            it.writeString(description)
            it.writeInt(balance)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItemBalance> = object : Parcelable.Creator<ItemBalance> {
            override fun createFromParcel(source: Parcel): ItemBalance = ItemBalance(
                    source.readSerializable() as UUID,
                    source.readString(),
                    source.readString(),
                    source.readInt()
            )
            override fun newArray(size: Int): Array<ItemBalance?> = arrayOfNulls(size)
        }
    }
}
