/*
 * Pairs a file with a display name and can be passed through a Parcel. toString returns the name,
 * so list widgets show it.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue.models

import android.os.Parcel
import android.os.Parcelable
import java.io.File

data class FileChoice(val file: File, val name: String): Parcelable {
    override fun toString() = name

    /**
     * Reads the fields in the same order writeToParcel writes them: first the File through Java
     * serialization, then the name. A null name throws.
     */
    constructor(source: Parcel) : this(
        source.readSerializable() as File,
        source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeSerializable(file)
        writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileChoice> = object : Parcelable.Creator<FileChoice> {
            override fun createFromParcel(source: Parcel): FileChoice = FileChoice(source)
            override fun newArray(size: Int): Array<FileChoice?> = arrayOfNulls(size)
        }
    }
}
