/*
 * Models the stages of a customization upload as a sealed hierarchy of Parcelable states, each
 * carrying a translated description and an optional progress value. The base constructor stores
 * both values, and the open getters return them unless a subclass overrides them. Each concrete
 * state writes only its own data to a Parcel and rebuilds itself through its own CREATOR, so
 * descriptions are recomputed from Localization on the receiving side rather than parcelled. The
 * states run from NotStarted through BuildingConfigs and Uploading to one of the two Finished
 * outcomes.
 */
package gr.dorbeno.sfa.service.customization.upload

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.modules.translations.Localization

sealed class UploadCustomizationState private constructor(
    private val descriptionText: String?,
    private val progressValue: Int?
) : Parcelable {
    /**
     * Returns the value given to the base constructor; BuildingConfigs and Uploading override it
     * with their own property, which holds the same number.
     */
    open val progress: Int?
        get() = progressValue

    /**
     * Finished overrides this with its constructor parameter, which it also passes to the base
     * constructor, so both paths give the same text.
     */
    open val description: String?
        get() = descriptionText

    object NotStarted : UploadCustomizationState(
        Localization.translate("Αρχικοποίηση αποστολής"),
        null
    ) {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only a marker int is written because the singleton has no state of its own; CREATOR
            // reads it back.
            parcel.writeInt(1)
        }

        override fun describeContents(): Int = 0

        @JvmField
        val CREATOR: Parcelable.Creator<NotStarted> = object : Parcelable.Creator<NotStarted> {
            override fun createFromParcel(parcel: Parcel): NotStarted? {
                val result = parcel.readInt()
                // A marker of 0 yields null instead of the singleton; writeToParcel writes 1, so a
                // round trip returns NotStarted.
                return if (result == 0) null else NotStarted
            }

            override fun newArray(size: Int): Array<NotStarted?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class BuildingConfigs(override val progress: Int) : UploadCustomizationState(
        Localization.translate("Δημιουργία αρχείου ρυθμίσεων"),
        progress
    ) {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only progress is written; the constructor rebuilds the description when CREATOR
            // recreates the state.
            parcel.writeInt(progress)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<BuildingConfigs> = object : Parcelable.Creator<BuildingConfigs> {
                override fun createFromParcel(parcel: Parcel): BuildingConfigs {
                    return BuildingConfigs(parcel.readInt())
                }

                override fun newArray(size: Int): Array<BuildingConfigs?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    data class Uploading(override val progress: Int) : UploadCustomizationState(
        Localization.translate("Αποστολή πληροφοριών προσαρμογής"),
        progress
    ) {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(progress)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Uploading> = object : Parcelable.Creator<Uploading> {
                override fun createFromParcel(parcel: Parcel): Uploading {
                    return Uploading(parcel.readInt())
                }

                override fun newArray(size: Int): Array<Uploading?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Finished states pass null to the base constructor, so their progress getter returns null.
     */
    sealed class Finished(override val description: String) : UploadCustomizationState(description, null) {

        object Successfully : Finished(
            Localization.translate("Η αποστολή ολοκληρώθηκε επιτυχώς\\nΠαρακαλώ περιμένετε λίγο και συνδεθείτε ξανά")
        ) {

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Uses the same marker scheme as NotStarted: 1 is written here, and
                // createFromParcel maps 0 to null.
                parcel.writeInt(1)
            }

            override fun describeContents(): Int = 0

            @JvmField
            val CREATOR: Parcelable.Creator<Successfully> = object : Parcelable.Creator<Successfully> {
                override fun createFromParcel(parcel: Parcel): Successfully? {
                    val result = parcel.readInt()
                    return if (result == 0) null else Successfully
                }

                override fun newArray(size: Int): Array<Successfully?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Every failure gets the same description text; the specific cause is kept separately in
         * error.
         */
        data class Failed(val error: String) : Finished(
            Localization.translate("Αποτυχία αποστολής προσαρμογής\\nΕλέγξτε το αρχείο καταγραφής σφαλμάτων για λεπτομέρειες")
        ) {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Only error is written; createFromParcel asserts it back as non-null, which
                // matches because error is a non-null String.
                parcel.writeString(error)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Failed> = object : Parcelable.Creator<Failed> {
                    override fun createFromParcel(parcel: Parcel): Failed {
                        return Failed(parcel.readString()!!)
                    }

                    override fun newArray(size: Int): Array<Failed?> {
                        return arrayOfNulls(size)
                    }
                }
            }
        }
    }
}
