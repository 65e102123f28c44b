package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.api.entities.RelatedDocument
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.merch.MerchandisingManager
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.RowDataWithQty
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.document.model.QuickSearchResults
import gr.dorbeno.sfa.screens.document.model.QuickSearchState
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.collections.opt
import java.math.BigDecimal
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocumentViewModel(
        application: Application
) : BasePrintViewModel<DocumentRepository>(application) {

    private lateinit var document: NewDocumentCommand
    private var manager: DocumentManager? = null

    private val repository = repo
    private val quickSearchState = MutableLiveData<QuickSearchState>()
    private val quickSearchResults = MutableLiveData<QuickSearchResults>()

    fun cancelQuickSearch(currentSearch: String?) {
        // A blank search closes quick search entirely; a non-blank one only asks the screen to
        // clear the text, keeping the current column active.
        if (currentSearch.isNullOrBlank()) {
            quickSearchState.postValue(
                    QuickSearchState(
                            active = false,
                            column = "",
                            title = null,
                            icon = -1,
                            filterButton = ""
                    )
            )
        } else {
            command.postValue(
                    DocumentScreenCommand.ClearQuickSearch
            )
        }
        // Results are cleared in both branches, so stale matches never outlive a cancel.
        quickSearchResults.postValue(null)
    }

    fun toggleSearch(name: String?, currentColumn: String?) {
        // With no current column there is nothing to cycle from, so the toggle is ignored.
        if (currentColumn == null) {
            return
        }
        document.actions.find {
            it.actionName.equals(name, ignoreCase = true)
        }?.let { action ->
            action.getParamValue("filterColumn")?.split("|")?.let {
                // Cycling happens only when two or more filter columns are listed; a single column
                // leaves the state unchanged.
                if (it.size > 1) {
                    // A column not found in the list gives index -1, so the next index is 0 and
                    // the search restarts at the first column; with "a|b|c" and current "c" it
                    // also wraps to 0.
                    val index = it.indexOfFirst { column ->
                        column.equals(currentColumn, ignoreCase = true)
                    }
                    // Move to the next filter column, wrapping around to the first
                    updateSearchState(
                            action,
                            if (index != it.size - 1) {
                                index + 1
                            } else {
                                0
                            }
                    )
                }
            }
        }
    }

    // filterColumn, title and icon hold pipe-separated values, one per search column
    private fun updateSearchState(action: ContextAction, index: Int) {
        try {
            // A missing column or title is reported through reportError and leaves the previous
            // search state in place.
            val column = action.getParamValue("filterColumn")?.split("|")?.getOrNull(index)
                    ?: throw Throwable(getString("Δεν έχει οριστεί filterColumn για την ταχεία αναζήτηση"))
            val title = action.getParamValue("title")?.split("|")?.getOrNull(index)
                    ?: throw Throwable(getString("Δεν έχει οριστεί τίτλος για την ταχεία αναζήτηση"))
            // A missing icon entry becomes an empty name, and -1 is used when no icon id is found
            // for it.
            val icon = action.getParamValue("icon")?.split("|")?.getOrNull(index).orEmpty()
                    .let {
                        IconUtils.getIconIdFromName(it)
                    }
                    ?: -1
            quickSearchState.postValue(
                    QuickSearchState(
                            active = true,
                            column = column,
                            title = title,
                            icon = icon,
                            filterButton = action.actionName
                    )
            )
            quickSearchResults.postValue(null)
        } catch (error: Throwable) {
            reportError(error)
        }
    }

    suspend fun addNewSearchedItem(searchedItem: Map<String, Any?>, searchedCode: String?) {
        val entryKind = searchedItem.opt("entryKind")?.toString().orEmpty()
        // The balance check applies only to entry kinds containing this text; an item with zero or
        // negative balance is then rejected with a warning.
        if (entryKind.contains("3,4,5,9,20,21,25")) {
            // An absent or non-numeric balance counts as 0 and so is rejected.
            val balance = searchedItem.opt("balance")?.toString()?.toFloatOrNull() ?: 0.0f
            if (balance <= 0.0f) {
                showWarning("Το υπόλοιπο του είδους είναι: $balance")
                return
            }
        }
        val hash = CursorRow()
        searchedItem.forEach { (key, value) ->
            hash.put(key, value)
        }

        hash.put(
                "SearchedBarcode", searchedCode
        )
        // The proposed-quantity setting decides whether the item starts with quantity 1 or 0.
        hash.put(
                "QuantityUnit1",
                if (repo.getProposedQuantity()) 1.0 else 0.0
        )
        val items = arrayListOf(RowDataWithQty(hash, BigDecimal.ONE))
        // Managers update screen-bound data, so selection is processed on the main dispatcher;
        // managers of other types ignore the item.
        withContext(dispatchers.main) {
            (getManager() as? OrderManager)?.processSelectionData(items, true)
            (getManager() as? MerchandisingManager)?.processSelectionData(items)
        }
    }

    suspend fun getRelatedDocumentsList(id: String): List<RelatedDocument>? {
        // A blank id skips the fetch; fetch errors also yield null, so callers cannot tell the two
        // apart.
        if (id.isBlank()) {
            return null
        }
        val result = repo.fetchRelatedDocumentsAsList(id)

        return if (result.hasError) {
            null
        } else {
            result.value
        }
    }

    fun getRelatedDocuments(id: String?, entity: String?) {
        viewModelScope.launch {
            try {
                setLoading(true)
                // Without both id and entity nothing is fetched, and only the loading indicator
                // flickers.
                if (id != null && entity != null) {
                    // Gathered document values are turned into strings, with nulls kept, before
                    // resolving the related id.
                    val results = getManager().gatherData().data.mapValues { it.value?.toString() }
                    // An unresolved id becomes an empty string and is still sent to the fetch.
                    val relatedId = (repo as AppRepository).resolve(
                            id,
                            results
                    ).getOrNull().orEmpty()
                    val result = repo.fetchRelatedDocuments(relatedId)
                    if (!result.hasError) {
                        command.postValue(
                                ScreenCommand.StartCommand(
                                        "anew/customers/related_documents_list.vwd",
                                        arrayListOf(
                                                PassedParamForCommand("relatedId", relatedId),
                                                PassedParamForCommand("entity", entity)
                                        )
                                )
                        )
                    } else {
                        reportError(result.error)
                    }
                }
            } catch (ex: Exception) {
                // Exceptions are only printed, not reported to the user; the finally block still
                // clears loading.
                ex.printStackTrace()
            } finally {
                setLoading(false)
            }
        }
    }
}
