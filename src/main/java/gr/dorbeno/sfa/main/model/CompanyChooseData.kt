/*
 * Holds the company, site and warehouse choices for a selection dialog, each as a selected id plus
 * its option list, with an optional error message, and flattens them into a Parcel. writeToParcel
 * and createFromParcel must use the same order: the id as a Serializable, then the list size, then
 * each item, for companies, sites and warehouses in turn, with the error string last.
 */
package gr.dorbeno.sfa.main.model

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class CompanyChooseData(
        val companyId: UUID?,
        val companies: List<SpinnerItem>,
        val siteId: UUID?,
        val sites: List<SpinnerItem>,
        val warehouseId: UUID?,
        val warehouses: List<SpinnerItem>,
        val error: String?) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CompanyChooseData> {
        override fun createFromParcel(parcel: Parcel): CompanyChooseData {
            // The nullable cast keeps an id that was written as null.
            val rCompanyId = parcel.readSerializable() as UUID?
            val companiesSize = parcel.readInt()
            // The size read just before the list says how many SpinnerItems follow; a size of 0
            // reads nothing and gives an empty list.
            val rCompanies = (0 until companiesSize).map { SpinnerItem.CREATOR.createFromParcel(parcel) }
            val rSiteId = parcel.readSerializable() as UUID?
            val sitesSize = parcel.readInt()
            val rSites = (0 until sitesSize).map { SpinnerItem.CREATOR.createFromParcel(parcel) }
            val rWarehouseId = parcel.readSerializable() as UUID?
            val warehousesSize = parcel.readInt()
            val rWarehouses = (0 until warehousesSize).map { SpinnerItem.CREATOR.createFromParcel(parcel) }
            val error = parcel.readString()
            return CompanyChooseData(rCompanyId, rCompanies, rSiteId, rSites, rWarehouseId, rWarehouses, error)
        }

        override fun newArray(size: Int): Array<CompanyChooseData?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeSerializable(companyId)
            writeInt(companies.size)
            // Each item writes itself with flags 0 right after the count.
            companies.forEach { it.writeToParcel(parcel, 0) }
            writeSerializable(siteId)
            writeInt(sites.size)
            sites.forEach { it.writeToParcel(parcel, 0) }
            writeSerializable(warehouseId)
            writeInt(warehouses.size)
            warehouses.forEach { it.writeToParcel(parcel, 0) }
            writeString(error)
        }
    }
}
