package gr.dorbeno.sfa.screens.document.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.document.model.QuickSearchResults
import gr.dorbeno.sfa.screens.document.model.QuickSearchState
import gr.dorbeno.sfa.utils.viewmodel.SingleLiveEvent
import kotlinx.coroutines.launch

class DocumentViewModel : BasePrintViewModel<DocumentRepository>() {

    private val repository: DocumentRepository

    val quickSearchState: MutableLiveData<QuickSearchState> = SingleLiveEvent()
    val quickSearchResults: MutableLiveData<QuickSearchResults> = SingleLiveEvent()

    fun showFinancialData(data: CursorRow) {
        viewModelScope.launch(dispatchers.main) {
            setLoading(true)
            try {
                // A missing FINANCIAL_DATA action becomes an exception, so it is reported through
                // the same path as a failed load.
                val action = findAction(document.actions, "FINANCIAL_DATA")
                        ?: throw Exception(getString("\u0394\u03b5\u03bd \u03ae\u03c4\u03b1\u03bd \u03b4\u03c5\u03bd\u03b1\u03c4\u03ae \u03b7 \u03b5\u03cd\u03c1\u03b5\u03c3\u03b7 \u03b5\u03bd\u03ad\u03c1\u03b3\u03b5\u03b9\u03b1\u03c2 %s", "FINANCIAL_DATA"))
                // The tapped row is merged into the screen's row before loading, so the request
                // carries fields from both.
                val result = repo.loadFinancialData(action.mainEntity(), row.mergeWith(data))
                // A failed load is rethrown so the catch below reports it and no dialog command is
                // posted.
                if (result.hasError) {
                    throw result.error
                }
                val financialData = result.value

                // Any null figure is shown as 0.0, so the dialog always receives six numbers.
                command.postValue(DocumentScreenCommand.ShowFinancialDataDialog(
                        financialData.debit ?: 0.0,
                        financialData.credit ?: 0.0,
                        financialData.balance ?: 0.0,
                        financialData.turnover ?: 0.0,
                        financialData.unSetRecBill ?: 0.0,
                        financialData.unSetRecBillThird ?: 0.0)
                )
            } catch (t: Throwable) {
                reportError(t)
            } finally {
                setLoading(false)
            }
        }
    }

    // Searches the actions and, recursively, their sub-actions for a case-insensitive command match.
    internal fun findAction(actions: List<ContextAction>, name: String): ContextAction? {
        // The first match in list order wins, and a parent is checked before its sub-actions.
        actions.forEach { contextAction ->
            if (contextAction.command.equals(name, true)) {
                return contextAction
            } else if (!contextAction.subActions.isNullOrEmpty()) {
                val resolved = findAction(contextAction.subActions, name)
                if (resolved != null) {
                    return resolved
                }
            }
        }
        return null
    }

    fun showQuickSearch(action: ContextAction) {
        // A quick search always starts from 0.
        updateSearchState(action, 0)
    }

}
