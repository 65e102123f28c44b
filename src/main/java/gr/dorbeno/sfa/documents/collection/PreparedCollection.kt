/*
 * Carries the values for one collection entry (amounts as text, fund account, payment type,
 * refund, provider, web flag, credit card) so they can move as JSON through the shared moshi
 * instance or between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel form one byte stream, so their field order must stay identical.
 */
package gr.dorbeno.sfa.documents.collection

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.moshi

data class PreparedCollection(
        val netValue: String?,
        val vatValue: String?,
        val docValue: String?,
        val fundAccountId: String?,
        val fundAccountName: String?,
        val paymentType: Int?,
        val entryKind: Int,
        val refundId: String?,
        val provider: Int?,
        val isWeb: Boolean?,
        val creditCardId: String?,
        val creditCardName: String?) : Parcelable {

    fun asJson(): String {
        return moshi.adapter(PreparedCollection::class.java).toJson(this)
    }

    companion object {

        /**
         * Returns null both for null input and for any failure inside the adapter, since every
         * Throwable is caught, so callers cannot tell bad JSON from missing data.
         */
        fun fromJson(data: String?): PreparedCollection? {
            return try {
                data?.let { moshi.adapter(PreparedCollection::class.java).fromJson(it) }
            } catch (e: Throwable) {
                null
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PreparedCollection> = object :
                Parcelable.Creator<PreparedCollection> {

            override fun createFromParcel(parcel: Parcel): PreparedCollection {
                // Kotlin evaluates these arguments left to right, so each read matches the write
                // order in writeToParcel. For a nullable Int, the first readInt is the presence
                // flag and the value is read only when it is nonzero. For example, paymentType 3
                // is stored as 1,3 and consumes two ints, while null is stored as 0 and consumes
                // one.
                return PreparedCollection(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() != 0) parcel.readInt() else null,
                        parcel.readInt(),
                        parcel.readString(),
                        if (parcel.readInt() != 0) parcel.readInt() else null,
                        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                        parcel.readString(),
                        parcel.readString()
                )
            }

            // Parcelable requires this typed array factory, and its slots start as null.
            override fun newArray(size: Int): Array<PreparedCollection?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(netValue)
        out.writeString(vatValue)
        out.writeString(docValue)
        out.writeString(fundAccountId)
        out.writeString(fundAccountName)

        // Nullable values are written after a presence flag (1 = present, 0 = null)
        paymentType?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)

        // entryKind is non-null, so it is written bare with no presence flag.
        out.writeInt(entryKind)
        out.writeString(refundId)

        provider?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)

        // isWeb takes two ints when present, the flag and then 1 or 0. For example, false is
        // written as 1,0 and read back as false because the second readInt() != 0 fails.
        isWeb?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: out.writeInt(0)

        out.writeString(creditCardId)
        out.writeString(creditCardName)
    }
}
