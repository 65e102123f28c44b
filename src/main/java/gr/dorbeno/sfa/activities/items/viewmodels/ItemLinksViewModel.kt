/*
 * Backs an item links dialog. It reads a company id and an item id from the argument bundle, loads
 * the item's links from ItemRepository and exposes them as ItemLinksItem rows through state. State
 * starts at Init and moves to Loading, then to Viewing, or to Error when loading fails or no links
 * exist. Tapping a row through onItemClicked publishes that row's link on openLink.
 */
package gr.dorbeno.sfa.activities.items.viewmodels

import android.app.Application
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.items.models.ItemLinksDialogState
import gr.dorbeno.sfa.activities.items.models.ItemLinksItem
import gr.dorbeno.sfa.data.repos.ItemRepository
import gr.dorbeno.sfa.utils.toUUIDOrNull

import java.util.UUID

import kotlinx.coroutines.launch

class ItemLinksViewModel(
    application: Application,
    repo: ItemRepository,
    args: Bundle?,
    runInit: Boolean = true,
) : CoreViewModel<ItemRepository>(application, repo, runInit) {

    companion object {
        private const val COMPANY_ID = "COMPANY_ID"
        private const val ITEM_ID = "ITEM_ID"

        /**
         * Produces the bundle whose string ids are parsed back into UUIDs by the itemId and
         * companyId initializers.
         */
        fun buildArgs(companyId: String, itemId: String) =
            bundleOf(
                COMPANY_ID to companyId,
                ITEM_ID to itemId,
            )
    }

    /**
     * A missing key or an unparsable string gives null, which loadData turns into an Error state.
     */
    private val itemId: UUID? = args?.getString(ITEM_ID)?.toUUIDOrNull()
    private val companyId: UUID? = args?.getString(COMPANY_ID)?.toUUIDOrNull()
    private val _state = MutableLiveData<ItemLinksDialogState>(ItemLinksDialogState.Init)
    val state: LiveData<ItemLinksDialogState> = _state
    /**
     * Holds the link of the last clicked row; it has no initial value, so observers receive
     * nothing until the first click.
     */
    private val _openLink = MutableLiveData<String>()
    val openLink: LiveData<String> = _openLink


    /**
     * With runInit false nothing is loaded and state stays Init.
     */
    init {
        if (runInit) {
            loadData()
        }
    }

    private fun loadData() {
        _state.postValue(ItemLinksDialogState.Loading)
        viewModelScope.launch {
            try {
                // Both ids must parse, even though only itemId is passed to the repository.
                if (itemId == null || companyId == null)
                    throw Throwable(getString("Ο κωδικός προϊόντος είναι λάθος"))

                val links = repo.loadItemLinksData(itemId).getOrThrow
                val list = mutableListOf<ItemLinksItem>()
                links.forEach {
                    list.add(
                        ItemLinksItem(
                            it.description,
                            it.link
                        )
                    )
                }

                // An empty result is shown as an Error state with a no-links message instead of an
                // empty Viewing list.
                if (list.size == 0) {
                    _state.postValue(
                        ItemLinksDialogState.Error(
                            getString("Υπερσύνδεσμοι"),
                            getString("Δεν υπάρχουν υπερσύνδεσμοι")
                        )
                    )
                } else {
                    _state.postValue(ItemLinksDialogState.Viewing(getString("Υπερσύνδεσμοι"), list))
                }
            } catch (t: Throwable) {
                // Uses a generic message when the throwable carries none.
                _state.postValue(
                    ItemLinksDialogState.Error(
                        getString("Υπερσύνδεσμοι"),
                        t.message ?: getString("Άγνωστο Λάθος")
                    )
                )
            }
        }
    }

    fun onItemClicked(item: ItemLinksItem) {
        // Uses setValue, so this must be called on the main thread.
        _openLink.value = item.link
    }


}
