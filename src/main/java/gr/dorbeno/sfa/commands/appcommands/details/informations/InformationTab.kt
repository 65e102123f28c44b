/*
 * Base class holding the title, id, seqNum and path that every tab shares. Each subclass calls
 * writeParcel first in writeToParcel and reads these four fields back in the same order. The type
 * a subclass reports is not written to the parcel.
 */
package gr.dorbeno.sfa.commands.appcommands.details.informations

import android.os.Parcel
import android.os.Parcelable

abstract class InformationTab(@JvmField val title : String, @JvmField val id : String, @JvmField val seqNum : Int, @JvmField val path : String) : Parcelable {

    protected fun writeParcel(dest: Parcel){
        dest.writeString(title)
        dest.writeString(id)
        dest.writeInt(seqNum)
        dest.writeString(path)
    }

    abstract val type : TabType

    enum class TabType(val value : Int) {
        NONE(-1),
        DASHBOARD(0),
        DETAILS(1),
        LIST(2),
        MAP(3),
        QUESTIONS(4);

        companion object {
            @JvmStatic
            fun valueOf(value: Int): TabType {
                return when(value) {
                    0 -> DASHBOARD
                    1 -> DETAILS
                    2 -> LIST
                    3 -> MAP
                    4 -> QUESTIONS
                    else -> NONE
                }
            }
        }
    }
}
