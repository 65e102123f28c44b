/*
 * Holds the result of a POS card transaction and implements Parcelable so it can be written to and
 * rebuilt from a Android Parcel. writeToParcel and the Parcel constructor must use the same field
 * order: seven strings, marker/value pairs for provider and webProvider, two strings,
 * installments, the payload Bundle and finally isIris. Adding, removing or reordering a field on
 * only one side makes every later read pick up the wrong data. CREATOR is what Android uses to
 * rebuild instances through the Parcel constructor.
 */
package gr.dorbeno.sfa.activities.pos.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Every field is optional and defaults to null. provider holds a raw code that
 * POSProvider.fromValue can turn into a provider.
 */
data class POSResponse(val transactionId: String? = null,
                       val eftTransId: String? = null,
                       val tradeEntryId: String? = null,
                       val datetime: String? = null,
                       val creditCardNum: String? = null,
                       val workPostId: String? = null,
                       val efpId: String? = null,
                       val provider: Int? = null,
                       val webProvider: Boolean? = null,
                       val voidId: String? = null,
                       val refundId: String? = null,
                       val installments: Int? = null,
                       val payload:Bundle? = null,
                       val isIris:Boolean? = null
) : Parcelable
{
        // Zero means no file descriptors or other special objects are in the written data.
        override fun describeContents(): Int {
                return 0
        }

        // Nullable numbers and flags are written as a presence marker followed by the value
        override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(transactionId)
                dest.writeString(eftTransId)
                dest.writeString(tradeEntryId)
                dest.writeString(datetime)
                dest.writeString(creditCardNum)
                dest.writeString(workPostId)
                dest.writeString(efpId)
                // For example, provider 6 writes 1 and then 6, while null writes only 0. The
                // reader must check that marker before it reads a value.
                if (provider != null) {
                        dest.writeInt(1)
                        dest.writeInt(provider)
                } else {
                        dest.writeInt(0)
                }
                if (webProvider != null) {
                        dest.writeInt(1)
                        // Booleans are stored as the ints 1 or 0.
                        dest.writeInt(if (webProvider) 1 else 0)
                } else {
                        dest.writeInt(0)
                }
                dest.writeString(voidId)
                dest.writeString(refundId)

                if (installments != null) {
                        dest.writeInt(1)
                        dest.writeInt(installments)
                } else {
                        dest.writeInt(0)
                }

                // writeBundle accepts null, and readBundle then returns null on the reading side.
                dest.writeBundle(payload)

                // isIris is written last, so it must also be read last.
                if (isIris != null) {
                        dest.writeInt(1)
                        dest.writeInt(if (isIris) 1 else 0)
                } else {
                        dest.writeInt(0)
                }
        }



        // Named arguments are evaluated in the order they appear here, which keeps the reads in
        // the same order as the writes. For each nullable int or boolean, the marker is read
        // first, and the value is read only when the marker is nonzero.
        constructor(source: Parcel) : this(

                transactionId = source.readString(),
                eftTransId = source.readString(),
                tradeEntryId = source.readString(),
                datetime = source.readString(),
                creditCardNum = source.readString(),
                workPostId = source.readString(),
                efpId = source.readString(),
                provider = if (source.readInt() != 0) source.readInt() else null ,
                webProvider = if (source.readInt() != 0) source.readInt() != 0 else null ,
                voidId = source.readString(),
                refundId = source.readString(),
                installments = if (source.readInt() != 0) source.readInt() else null ,
                payload = source.readBundle(),
                isIris = if (source.readInt() != 0) source.readInt() != 0 else null
        )


        companion object {
                // @JvmField exposes CREATOR as a static field, and that is where the Android
                // framework looks for it.
                @JvmField
                val CREATOR: Parcelable.Creator<POSResponse> = object : Parcelable.Creator<POSResponse> {
                        override fun createFromParcel(source: Parcel): POSResponse {
                                return POSResponse(source)
                        }

                        // Returns an array of the requested size with every element null.
                        override fun newArray(size: Int): Array<POSResponse?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
