/*
 * Loads one item's attributes through the repository and exposes the outcome to a dialog as
 * LiveData state. Arguments from buildArgs are read once into ids at construction, and when
 * runInit is true the constructor starts loadData. loadData posts Loading first, then Viewing with
 * the rows, or Error when the list is empty or anything fails.
 */
package gr.dorbeno.sfa.activities.items.viewmodels

import android.app.Application
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.items.models.ItemAttributesDialogState
import gr.dorbeno.sfa.activities.items.models.ItemAttributesItem
import gr.dorbeno.sfa.data.repos.ItemRepository
import gr.dorbeno.sfa.utils.toUUIDOrNull
import java.util.UUID
import kotlinx.coroutines.launch

class ItemAttributesViewModel(
  application: Application, repo: ItemRepository, args: Bundle?, runInit: Boolean = true,
) : CoreViewModel<ItemRepository>(application, repo, runInit) {

  /**
   * Each id is null when args or its key is absent, or when toUUIDOrNull yields null; loadData
   * then ends in Error.
   */
  private val itemId: UUID? = args?.getString(ITEM_ID)?.toUUIDOrNull()
  private val companyId: UUID? = args?.getString(COMPANY_ID)?.toUUIDOrNull()

  private val _state = MutableLiveData<ItemAttributesDialogState>(ItemAttributesDialogState.Init)
  val state: LiveData<ItemAttributesDialogState> = _state

  init {
    if (runInit) {
      loadData()
    }
  }

  private fun loadData() {
    _state.postValue(ItemAttributesDialogState.Loading)

    viewModelScope.launch {
      runCatching {
        // Throwing here sends the message through onFailure, where it becomes the Error text.
        if (itemId == null || companyId == null) {
          throw Throwable(getString("Ο κωδικός προϊόντος είναι λάθος"))
        }

        val list = repo.loadItemAttributeData(itemId).getOrThrow

        val items = list.map { ItemAttributesItem(it.description, it.value) }

        // An empty list is not a failure, so it gets its own Error, and return@launch skips the
        // Viewing post.
        if (items.isEmpty()) {
          _state.postValue(
            ItemAttributesDialogState.Error(
              getString("Χαρακτηριστικά"),
              getString("Δεν υπάρχουν χαρακτηριστικά για αυτό το είδος"),
            ),
          )
          return@launch
        }

        _state.postValue(ItemAttributesDialogState.Viewing(getString("Χαρακτηριστικά"), items))
      }.onFailure {
        _state.postValue(
          ItemAttributesDialogState.Error(
            getString("Χαρακτηριστικά"),
            it.message ?: getString("Άγνωστο Λάθος"),
          ),
        )
      }
    }
  }

  companion object {
    private const val ITEM_ID = "ITEM_ID"
    private const val COMPANY_ID = "COMPANY_ID"

    fun buildArgs(companyId: String, itemId: String): Bundle {
      return bundleOf(
        COMPANY_ID to companyId,
        ITEM_ID to itemId,
      )
    }

  }
}
