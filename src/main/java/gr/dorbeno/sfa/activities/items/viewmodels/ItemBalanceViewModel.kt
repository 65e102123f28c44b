/*
 * Backs an item balance dialog. It reads a company id and an item id from the argument bundle,
 * then loads the item's details and its balances from ItemRepository. It turns the balances into
 * one flat list of company, company-site and warehouse rows. Progress is exposed through state,
 * which goes from Init to Loading and then to Viewing or Error. Loading starts from the
 * constructor unless runInit is false.
 */
package gr.dorbeno.sfa.activities.items.viewmodels

import android.app.Application
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.items.models.ItemBalanceData
import gr.dorbeno.sfa.activities.items.models.ItemBalanceDialogState
import gr.dorbeno.sfa.activities.items.models.ItemBalanceItem
import gr.dorbeno.sfa.activities.items.models.ItemInfoData
import gr.dorbeno.sfa.data.repos.ItemRepository
import gr.dorbeno.sfa.utils.toUUIDOrNull

import java.util.UUID

import kotlinx.coroutines.launch

class ItemBalanceViewModel(
    application: Application,
    repo: ItemRepository,
    args: Bundle?,
    runInit: Boolean = true,
) : CoreViewModel<ItemRepository>(application, repo, runInit) {

    companion object {
        private const val COMPANY_ID = "COMPANY_ID"
        private const val ITEM_ID = "ITEM_ID"

        /**
         * Builds the bundle that the itemId and companyId initializers read back; both ids travel
         * as strings and are parsed into UUIDs there.
         */
        fun buildArgs(companyId: String, itemId: String) =
            bundleOf(
                COMPANY_ID to companyId,
                ITEM_ID to itemId,
            )
    }

    private val _state = MutableLiveData<ItemBalanceDialogState>(ItemBalanceDialogState.Init)
    val state: LiveData<ItemBalanceDialogState> = _state

    /**
     * Kept outside the coroutine so the error handler can still show the item name when the item
     * details loaded but the balances failed.
     */
    private var itemInfo: ItemInfoData? = null
    /**
     * A missing key or a string that does not parse gives null, which loadData reports as an Error
     * state.
     */
    private val itemId: UUID? = args?.getString(ITEM_ID)?.toUUIDOrNull()
    private val companyId: UUID? = args?.getString(COMPANY_ID)?.toUUIDOrNull()


    /**
     * With runInit false nothing is loaded and state stays Init.
     */
    init {
        if (runInit) {
            loadData()
        }
    }

    private fun loadData() {
        // Posted before the coroutine starts so observers see Loading at once.
        _state.postValue(ItemBalanceDialogState.Loading)
        viewModelScope.launch {
            try {
                // Both ids must be present; throwing here sends this case into the same catch
                // block as repository failures.
                if (itemId == null || companyId == null)
                    throw Throwable(getString("Ο κωδικός προϊόντος είναι λάθος"))

                val itemInfo = repo.loadItemData(companyId, itemId).getOrThrow
                    .also { this@ItemBalanceViewModel.itemInfo = it }
                // Sorting by company, then company id, site and warehouse keeps the rows of one
                // company and one site next to each other, which the header insertion below relies
                // on.
                val balances = repo.loadBalances(itemId, itemInfo).getOrThrow
                    .sortedWith(
                        compareBy<ItemBalanceData> { it.company }.thenBy { it.companyId }
                            .thenBy { it.companySite }.thenBy { it.warehouse }
                    )
                val list = mutableListOf<ItemBalanceItem>()
                // These track the last header written, and a new Company or CompanySite row is
                // added only when the id differs from the previous balance's. For balances (A, S1,
                // W1), (A, S1, W2), (A, S2, W3) the list becomes Company A, Site S1, W1, W2, Site
                // S2, W3.
                var companyAdded: UUID? = null
                var companySiteAdded: UUID? = null
                balances.forEach {
                    if (companyAdded != it.companyId) {
                        list.add(ItemBalanceItem.Company(it.companyId.toString(), it.company))
                        companyAdded = it.companyId
                    }
                    if (companySiteAdded != it.companySiteId) {
                        // Site headers carry the item's unit labels from itemInfo; a missing
                        // second or third unit becomes an empty string.
                        list.add(
                            ItemBalanceItem.CompanySite(
                                it.companySiteId.toString(),
                                it.companySite,
                                itemInfo.mu1,
                                itemInfo.mu2 ?: "",
                                itemInfo.mu3 ?: "",
                                getString("Ελεγχ.")
                            )
                        )
                        companySiteAdded = it.companySiteId
                    }
                    list.add(
                        ItemBalanceItem.Warehouse(
                            it.warehouseId.toString(),
                            it.warehouse,
                            it.balance1,
                            it.balance2 ?: "",
                            it.balance3 ?: "",
                            it.checkBalance ?: ""
                        )
                    )
                }
                _state.postValue(ItemBalanceDialogState.Viewing(itemInfo.name, list))
            } catch (t: Throwable) {
                // Falls back to a generic title when the item details never loaded, and to a
                // generic message when the throwable has none.
                _state.postValue(
                    ItemBalanceDialogState.Error(
                        itemInfo?.name ?: getString("Ανάλυση Υπολοίπων"),
                        t.message ?: getString("Άγνωστο Λάθος")
                    )
                )
            }
        }
    }

}
