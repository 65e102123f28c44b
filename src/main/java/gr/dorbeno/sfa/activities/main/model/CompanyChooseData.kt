/*
 * Bundles three selections, company, site and warehouse, between Android components as a
 * Parcelable. Each selection is an optional chosen UUID plus its list of SpinnerItem options.
 * writeToParcel writes each group as the UUID, a count, then the items. Creator.createFromParcel
 * reads the groups back in exactly that sequence, so the two methods must change together.
 */
package gr.dorbeno.sfa.activities.main.model

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class CompanyChooseData(
    val companyId: UUID?, val companies: List<SpinnerItem>,
    val siteId: UUID?, val sites: List<SpinnerItem>,
    val warehouseId: UUID?, val warehouses: List<SpinnerItem>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // writeSerializable accepts null, and readSerializable then returns null, so a missing
            // selection survives the round trip.
            writeSerializable(companyId)
            // The size prefix tells the reader how many items follow; for example, two companies
            // write 2 and then two item records.
            writeInt(companies.size)
            companies.forEach {
                // Each item writes its fields inline with no class header, so the reader must
                // build it through SpinnerItem.CREATOR.
                it.writeToParcel(parcel, 0)
            }
            writeSerializable(siteId)
            writeInt(sites.size)
            sites.forEach {
                it.writeToParcel(parcel, 0)
            }
            writeSerializable(warehouseId)
            writeInt(warehouses.size)
            warehouses.forEach {
                it.writeToParcel(parcel, 0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CompanyChooseData> = Creator()
    }

    class Creator : Parcelable.Creator<CompanyChooseData> {
        override fun createFromParcel(parcel: Parcel): CompanyChooseData {
            // Kotlin evaluates constructor arguments left to right, which replays the write order:
            // UUID, count, items, three times over.
            return CompanyChooseData(
                parcel.readSerializable() as UUID?,
                mutableListOf<SpinnerItem>().apply {
                    (0 until parcel.readInt()).forEach {
                        add(SpinnerItem.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readSerializable() as UUID?,
                mutableListOf<SpinnerItem>().apply {
                    (0 until parcel.readInt()).forEach {
                        add(SpinnerItem.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readSerializable() as UUID?,
                mutableListOf<SpinnerItem>().apply {
                    (0 until parcel.readInt()).forEach {
                        add(SpinnerItem.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<CompanyChooseData?> {
            return arrayOfNulls(size)
        }
    }
}
