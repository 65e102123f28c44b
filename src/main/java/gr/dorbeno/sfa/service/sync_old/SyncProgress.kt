/*
 * Carries one sync progress entry between Android components as a Parcelable, written field by
 * field and rebuilt by Creator in the same order.
 */
package gr.dorbeno.sfa.service.sync_old

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class SyncProgress(
    val id: UUID, val name: String,
    val isHeader: Boolean, val description: String,
    val progress: Int, val sectionId: UUID?,
    val status: SyncJobStatus,
    val error: Throwable?=null,
) : Parcelable {

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in exactly
     * this sequence, so reordering either side shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(name)
        // Writes 1 for true; the reader treats any nonzero int as true.
        parcel.writeInt(if (isHeader) 1 else 0)
        parcel.writeString(description)
        parcel.writeInt(progress)
        parcel.writeSerializable(sectionId)
        // The status travels as its enum name, so renaming a constant makes valueOf fail on read.
        parcel.writeString(status.name)
        parcel.writeSerializable(error)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, which the Parcelable framework looks up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SyncProgress> = Creator()
    }

    class Creator : Parcelable.Creator<SyncProgress> {
        override fun createFromParcel(parcel: Parcel): SyncProgress {
            return SyncProgress(
                parcel.readSerializable() as UUID,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readSerializable() as UUID?,
                SyncJobStatus.valueOf(parcel.readString()!!),
                parcel.readSerializable() as Throwable?
            )
        }

        override fun newArray(size: Int): Array<SyncProgress?> {
            return arrayOfNulls(size)
        }
    }
}
