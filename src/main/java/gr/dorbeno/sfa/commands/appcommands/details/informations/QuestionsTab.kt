/*
 * A tab that carries only the shared InformationTab fields and reports TabType.QUESTIONS. It is
 * written through writeParcel and rebuilt by the Parcel constructor or CREATOR.
 */
package gr.dorbeno.sfa.commands.appcommands.details.informations

import android.os.Parcel
import android.os.Parcelable

class QuestionsTab (
        title: String,
        id: String,
        seqNum: Int,
        path : String
) : InformationTab(title, id, seqNum, path) {

    override val type
        get() = TabType.QUESTIONS

    /**
     * Reads the four shared fields in writeParcel's order; a string read as null becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeParcel(dest)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<QuestionsTab> {
        override fun createFromParcel(`in`: Parcel) : QuestionsTab {
            return QuestionsTab(`in`)
        }

        override fun newArray(size: Int): Array<QuestionsTab?> {
            return arrayOfNulls(size)
        }
    }
}
