/*
 * Represents a tree of command strings and writes it depth first into a Parcel, where each node is
 * its command, then its child count, then each child in turn.
 */
package gr.dorbeno.sfa.commands.appcommands

import android.os.Parcel
import android.os.Parcelable

data class SaveScriptCommand(
    val command: String,
    val children: List<SaveScriptCommand>
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(command)
        parcel.writeInt(children.size)
        children.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    class Creator: Parcelable.Creator<SaveScriptCommand> {
        override fun createFromParcel(parcel: Parcel): SaveScriptCommand {
            return SaveScriptCommand(
                parcel.readString()!!,
                mutableListOf<SaveScriptCommand>().apply {
                    // Children are read back recursively in the order written; a root with leaves
                    // a and b is stored as root, 2, a, 0, b, 0.
                    repeat(parcel.readInt()) {
                        add(
                            CREATOR.createFromParcel(parcel)
                        )
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<SaveScriptCommand?> {
            return arrayOfNulls(size)
        }

    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaveScriptCommand> = Creator()
    }
}
