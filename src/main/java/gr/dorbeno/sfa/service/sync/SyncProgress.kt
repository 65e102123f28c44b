/*
 * Carries one sync job's progress across Android component or process boundaries by flattening it
 * into a Parcel. writeToParcel and Creator.createFromParcel must handle the fields in exactly the
 * same order, and CREATOR is the static field the Parcelable machinery looks up to rebuild
 * instances.
 */
package gr.dorbeno.sfa.service.sync

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class SyncProgress(
    val id: UUID,
    val name: String,
    val isHeader: Boolean,
    val description: String,

    /**
     * sync job's progress.
     */
    val progress: Int,
    val sectionId: UUID?,
    val status: SyncJobStatus,

    /**
     * The exception that caused the job to fail, if any.
     */
    val error: Throwable? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(name)
        // The Boolean travels as an int, and reading treats any nonzero value as true.
        parcel.writeInt(if (isHeader) 1 else 0)
        parcel.writeString(description)
        parcel.writeInt(progress)
        parcel.writeSerializable(sectionId)
        // The status is sent by enum name and restored with valueOf, which throws if no constant
        // has that name.
        parcel.writeString(status.name)
        parcel.writeSerializable(error)
    }

    override fun describeContents(): Int {
        return 0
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

        /**
         * Slots start as null until the framework fills them.
         */
        override fun newArray(size: Int): Array<SyncProgress?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
