package gr.dorbeno.sfa.service.customization.update

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Stages of the update of a single customization file pushed to the device. Every stage names the
 * file it is about; each subclass writes only its own fields, so a parcel must be read with the
 * CREATOR of the subclass that wrote it.
 */
sealed class UpdateCustomizationState(
    open val file: String,
    open val description: String?,
    open val progress: Int?
) : Parcelable {

    /**
     * The file is being fetched from the server; progress is indeterminate.
     */
    data class Downloading(override val file: String) : UpdateCustomizationState(
        file = file,
        description = Localization.translate("Λήψη δεδομένων προσαρμογής"),
        progress = -1
    ) {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(file)

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Downloading> = object : Parcelable.Creator<Downloading> {
                override fun newArray(size: Int) = arrayOfNulls<Downloading>(size)
                override fun createFromParcel(source: Parcel) = Downloading(source.readString()!!)
            }
        }
    }

    /**
     * Terminal states: no progress follows.
     */
    sealed class Finished(file: String, override val description: String) :
        UpdateCustomizationState(file, description, null) {

        data class Successfully(override val file: String) : Finished(
            file = file,
            description = Localization.translate("Η φόρτωση προσαρμογής ολοκληρώθηκε επιτυχώς\\nΠαρακαλώ συνδεθείτε ξανά")
        ) {
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(file)

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Successfully> = object : Parcelable.Creator<Successfully> {
                    override fun newArray(size: Int) = arrayOfNulls<Successfully>(size)
                    override fun createFromParcel(source: Parcel) = Successfully(source.readString()!!)
                }
            }
        }

        /**
         * The update failed with [error]; the file was not replaced.
         */
        data class Failed(val error: String, override val file: String) : Finished(
            file = file,
            description = Localization.translate("Αποτυχία φόρτωσης προσαρμογής\\nΕλέγξτε το αρχείο καταγραφής σφαλμάτων για λεπτομέρειες")
        ) {
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(error)
                dest.writeString(file)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Failed> = object : Parcelable.Creator<Failed> {
                    override fun newArray(size: Int) = arrayOfNulls<Failed>(size)
                    override fun createFromParcel(source: Parcel) =
                        Failed(source.readString()!!, source.readString()!!)
                }
            }
        }
    }
}
