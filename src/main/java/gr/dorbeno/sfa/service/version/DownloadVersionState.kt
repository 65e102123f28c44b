/*
 * Models the download lifecycle as a sealed set of states that the service parcels into broadcast
 * extras. Each concrete state supplies its own CREATOR and writeToParcel. Singleton states write a
 * marker int and decode back to the same object, while data states write only their payload.
 * Descriptions are not parceled: the receiving side gets them from its own Localization call when
 * a state is constructed or a singleton is first initialised.
 */
package gr.dorbeno.sfa.service.version

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.modules.translations.Localization

/**
 * progress is null for every state except Downloading.
 */
sealed class DownloadVersionState(
    open val description: String,
    open val progress: Int?
) : Parcelable {

    object NotStarted : DownloadVersionState(
        Localization.translate("Αρχικοποίηση λήψης"),
        null
    ) {
        /**
         * The marker 1 written by writeToParcel maps back to this same singleton, and a 0 yields
         * null.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotStarted> {
            override fun createFromParcel(source: Parcel): NotStarted? {
                return if (source.readInt() != 0) NotStarted else null
            }

            override fun newArray(size: Int): Array<NotStarted?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    /**
     * Equality and copy cover only progress, because the description is the same for every
     * instance.
     */
    data class Downloading(
        override val progress: Int
    ) : DownloadVersionState(Localization.translate("Λήψη έκδοσης"), progress) {

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Downloading> {
                override fun createFromParcel(source: Parcel): Downloading {
                    return Downloading(source.readInt())
                }

                override fun newArray(size: Int): Array<Downloading?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Only progress is written, and createFromParcel rebuilds the state from that int, so
            // a value of 50 round-trips to Downloading(50).
            dest.writeInt(progress)
        }


    }

    /**
     * These are the terminal states. Each overrides description and passes a null progress.
     */
    sealed class Finished(
        override val description: String
    ) : DownloadVersionState(description, null) {

        object Successfully : Finished(
            Localization.translate("Η ενημέρωση έκδοσης ολοκληρώθηκε επιτυχώς")
        ) {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Successfully> {
                override fun createFromParcel(source: Parcel): Successfully? {
                    return if (source.readInt() != 0) Successfully else null
                }

                override fun newArray(size: Int): Array<Successfully?> {
                    return arrayOfNulls(size)
                }
            }

            override fun describeContents(): Int = 0
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }
        }

        data class Failed(
            val error: String
        ) : Finished(Localization.translate("Η ενημέρωση έκδοσης απέτυχε")) {

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Failed> {
                    override fun createFromParcel(source: Parcel): Failed {
                        // The !! throws if the parcel holds a null string. writeToParcel always
                        // writes the non-null error, so a parcel written by this class reads back
                        // without throwing.
                        return Failed(source.readString()!!)
                    }

                    override fun newArray(size: Int): Array<Failed?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            override fun describeContents(): Int = 0
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(error)
            }
        }
    }
}
