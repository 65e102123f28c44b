/*
 * Holds an attribute with an id, display text and sort order, and can be passed in a Parcel;
 * toString returns only the description, so any list that shows it displays that text.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.os.Parcel
import android.os.Parcelable

data class AttributeData(
		val id: String,
		val description: String,
		val order: Int
) : Parcelable {
	override fun toString(): String {
		return description
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The write order here must match the read order in createFromParcel.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(id)
		parcel.writeString(description)
		parcel.writeInt(order)
	}

	companion object CREATOR : Parcelable.Creator<AttributeData> {
		/**
		 * A null string in the parcel makes the non-null assertions throw.
		 */
		override fun createFromParcel(parcel: Parcel) = AttributeData(
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readInt()
		)

		override fun newArray(size: Int): Array<AttributeData?> = arrayOfNulls(size)
	}
}
