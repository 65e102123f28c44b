/*
 * Holds a named command attribute with an optional value and a string map of children, and carries
 * it across an Android Parcel by writing and reading its three fields in one fixed order.
 */
package gr.dorbeno.sfa.commands.appcommands.attributes

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.collections.readHashMap
import gr.dorbeno.sfa.utils.collections.writeHashMap

class CommandAttribute(
        @JvmField val name: String,
        @JvmField var value: String?,
        @JvmField val children: Map<String, String>) : Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them; the name read uses !!, so it
     * throws if that slot holds null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString(), parcel.readHashMap().toMap())

    /**
     * Leaves value null; value is a var and can be set later.
     */
    constructor(name: String, children: Map<String, String>) : this(name, null, children)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
        dest.writeHashMap(children)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CommandAttribute> {
        override fun createFromParcel(parcel: Parcel): CommandAttribute = CommandAttribute(parcel)
        override fun newArray(size: Int): Array<CommandAttribute?> = arrayOfNulls(size)
    }
}
