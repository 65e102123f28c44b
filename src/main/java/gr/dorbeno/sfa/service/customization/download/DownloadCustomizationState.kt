/*
 * Models the stages of a customization download as states: not started, downloading, extracting,
 * moving, and finished with success or failure. Each state carries a translated description and an
 * optional progress value, and can be sent through an Android Parcel. Each subtype writes only its
 * own payload (a marker int, a progress int or an error string) and reads it back through its own
 * CREATOR. The parcel holds no tag for the subtype, so the reading side must already know which
 * concrete class to read.
 */
package gr.dorbeno.sfa.service.customization.download

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.modules.translations.Localization

/**
 * progress is null for NotStarted and both Finished states; the intermediate stages narrow it to a
 * non-null Int.
 */
sealed class DownloadCustomizationState(
    open val description: String?,
    open val progress: Int?
) : Parcelable {

    object NotStarted : DownloadCustomizationState(
        description = Localization.translate("Αρχικοποίηση λήψης"),
        progress = null
    ) {
        override fun describeContents() = 0
        /**
         * Writes the constant 1 as a presence marker, because a singleton has no fields to store.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(1)
        @JvmField
        val CREATOR: Parcelable.Creator<NotStarted> = object : Parcelable.Creator<NotStarted> {
            override fun newArray(size: Int) = arrayOfNulls<NotStarted>(size)
            // Returns the singleton for any nonzero int and null for zero, so no second instance
            // is ever created.
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) NotStarted else null
        }
    }

    /**
     * Equality and hashCode depend only on progress, so Downloading(40) equals any other
     * Downloading(40). The description is translated again on each construction.
     */
    data class Downloading(override val progress: Int) : DownloadCustomizationState(
        description = Localization.translate("Λήψη δεδομένων προσαρμογής"),
        progress = progress
    ) {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(progress)
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Downloading> = object : Parcelable.Creator<Downloading> {
                override fun newArray(size: Int) = arrayOfNulls<Downloading>(size)
                // Reads back the single int written above with no range check, so the value comes
                // back exactly as written.
                override fun createFromParcel(source: Parcel) = Downloading(source.readInt())
            }
        }
    }

    data class Extracting(override val progress: Int) : DownloadCustomizationState(
        description = Localization.translate("Εξαγωγή αρχείων"),
        progress = progress
    ) {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(progress)
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Extracting> = object : Parcelable.Creator<Extracting> {
                override fun newArray(size: Int) = arrayOfNulls<Extracting>(size)
                override fun createFromParcel(source: Parcel) = Extracting(source.readInt())
            }
        }
    }

    data class Moving(override val progress: Int) : DownloadCustomizationState(
        description = Localization.translate("Ολοκλήρωση προσαρμογής"),
        progress = progress
    ) {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(progress)
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Moving> = object : Parcelable.Creator<Moving> {
                override fun newArray(size: Int) = arrayOfNulls<Moving>(size)
                override fun createFromParcel(source: Parcel) = Moving(source.readInt())
            }
        }
    }

    /**
     * Both outcomes share a non-null description and a fixed null progress.
     */
    sealed class Finished(override val description: String) : DownloadCustomizationState(description, null) {

        object Successfully : Finished(
            description = Localization.translate("Η φόρτωση προσαρμογής ολοκληρώθηκε επιτυχώς\\nΠαρακαλώ συνδεθείτε ξανά")
        ) {
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(1)
            @JvmField
            val CREATOR: Parcelable.Creator<Successfully> = object : Parcelable.Creator<Successfully> {
                override fun newArray(size: Int) = arrayOfNulls<Successfully>(size)
                override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) Successfully else null
            }
        }

        data class Failed(val error: String) : Finished(
            description = Localization.translate("Αποτυχία φόρτωσης προσαρμογής\\nΕλέγξτε το αρχείο καταγραφής σφαλμάτων για λεπτομέρειες")
        ) {
            override fun describeContents() = 0
            /**
             * Only error is parcelled; description is rebuilt from the constant text when the
             * object is read back.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(error)
            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Failed> = object : Parcelable.Creator<Failed> {
                    override fun newArray(size: Int) = arrayOfNulls<Failed>(size)
                    // The !! throws if the string read at this position is null.
                    override fun createFromParcel(source: Parcel) = Failed(source.readString()!!)
                }
            }
        }
    }
}
