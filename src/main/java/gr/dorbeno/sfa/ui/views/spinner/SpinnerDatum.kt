/*
 * Holds one spinner entry with separate values for display, stored data, searching and the initial
 * value, and carries it through Android Parcels. All four nullable fields are written and read
 * back in one fixed order, so adding a field means changing writeToParcel and createFromParcel
 * together.
 */
package gr.dorbeno.sfa.ui.views.spinner

import android.os.Parcel
import android.os.Parcelable

import gr.dorbeno.sfa.modules.translations.Localization

data class SpinnerDatum(
    @JvmField val displayValue: String? = null,
    @JvmField val dataValue: String? = null,
    @JvmField val searchValue: String? = null,
    @JvmField val initialValue: String? = null
) : Parcelable {

    override fun toString(): String {
        // A null displayValue shows as an empty string, so the spinner never renders the word
        // null.
        return displayValue ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayValue)
        parcel.writeString(dataValue)
        parcel.writeString(searchValue)
        parcel.writeString(initialValue)
    }

    class Creator : Parcelable.Creator<SpinnerDatum> {
        /**
         * Reads the fields in the same order writeToParcel writes them; if the two orders differ,
         * values land in the wrong fields.
         */
        override fun createFromParcel(source: Parcel) = SpinnerDatum(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString())

        override fun newArray(size: Int): Array<SpinnerDatum?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SpinnerDatum> = Creator()

        @JvmStatic
        fun empty(): SpinnerDatum {
            // Only displayValue gets the translated placeholder label; the other three fields stay
            // null.
            return SpinnerDatum(Localization.translate("<Χωρίς επιλογή>"))
        }

        @JvmStatic
        fun nothing(): SpinnerDatum {
            // Unlike empty(), the display text is an empty string rather than a translated label.
            return SpinnerDatum("")
        }
    }
}
