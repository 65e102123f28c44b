package gr.dorbeno.sfa.screens.document.viewmodels

import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.screens.document.model.QuickSearchResults
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import java.util.Locale
import kotlinx.coroutines.launch

class DocumentViewModel(
        private val repository: DocumentRepository
) : BasePrintViewModel<DocumentRepository>() {

    /**
     * Quick search for an item matching [data] through the given action.
     * A single match is added directly; several matches are posted to the quick search results.
     */
    fun quickSearchFor(actionName: String?, column: String?, data: String?, allowMoreThanOne: Boolean) {
        setLoading(true)
        viewModelScope.launch(dispatchers.default) {
            try {
                quickSearchResults.postValue(null)
                if (!data.isNullOrBlank()) {
                    // Find action
                    val searchAction = document.actions
                        .find { it.actionName.equals(actionName, true) }
                        ?: throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί η ενέργεια %s", actionName.toString()))

                    // Find column name
                    val validColumns = searchAction.getParamValue("filterColumn")
                        ?.split("|")

                    val tag: Int? = validColumns?.indexOfFirst { column == null || it.equals(column, true) }
                    if (tag == null || tag < 0) throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί η στήλη %s στην ενέργεια", column.toString()))
                    val entity = searchAction.mainEntity() ?: throw Throwable(getString("Δεν φορτώθηκε έγκυρη οντότητα"))

                    // Find field name to filter for
                    val searchField: String = searchAction.getParamValue("filterColumn")
                        ?.split("|")
                        ?.getOrNull(tag!!)
                        ?: throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί η στήλη φίλτρου με δείκτη %s", tag.toString()))

                    // Find operation to use
                    val operation: String = searchAction.getParamValue("operator")
                        ?.split("|")
                        ?.getOrNull(tag!!)
                        ?: throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί ο τελεστής με δείκτη %s", tag.toString()))

                    val sorting = searchAction.getParamValue("sorting")

                    // Build query
                    val params: Map<String, String?> = manager.gatherData().data.mapValues { it.value?.toString() }
                    var query = entity.queryInfo.query.toString()
                    entity.queryParams.forEach { queryParam ->
                        query = query.replace(
                            queryParam.value,
                            repo.resolve<String>(
                                raw = queryParam.value,
                                params = params).getOrNull() ?: ""
                        )
                    }
                    // Quotes are doubled so the searched text stays inside the SQL literal
                    val escapedData = data.replace("'", "''")
                    val sql = StringBuilder(query).also {

                        if (!searchField.isBlank()) {
                            // TODO if it's a string, then we have to use UPPER because column name is also in UPPER
                            // TODO if results can be many then we have to bring multiple layout
                            // TODO extract ifs
                            it.append(" AND ")
                                .append(searchField)

                            when (operation.trim().lowercase(Locale.ENGLISH)) {
                                "like" -> it.append(" like '%$escapedData%'")
                                "contains" -> it.append(" like '|%${escapedData}%|'")
                                else -> it.append(operation).append("'").append(escapedData).append("'")
                            }
                        }

                        if (!sorting.isNullOrBlank()) {
                            it.append("\n ORDER BY ")
                                .append(sorting)
                        }
                        it.append("\n LIMIT 200")
                    }.toString()


                    val queryResult = repo
                        .loadRawQuery(
                            sql = sql)
                        .getOrThrow("Error while loading data for $data")

                    if (queryResult.isEmpty()) throw MessageThrowable("Δεν βρέθηκαν εγγραφές")

                    if (!allowMoreThanOne && queryResult.size > 1) {
                        throw MessageThrowable("Βρέθηκαν πάνω από μια εγγραφές για την συγκεκριμένη αναζήτηση")
                    }

                    if (queryResult.size <= 1) {
                        addNewSearchedItem(queryResult.first(), data)
                    } else {
                        val layoutName = searchAction.getParamValue("resultLayout")
                            ?: throw MessageThrowable("Πάνω από ένα αποτελέσματα βρέθηκαν για τη συγκεκριμένη αναζήτηση")
                        val layout = repo
                                .loadLayoutDefinition(layoutName)
                                .getOrThrow
                                as CustomLayoutGroupDefinition

                        quickSearchResults.postValue(QuickSearchResults(queryResult, layout, data))
                    }
                }
            }
            catch (e: Throwable) {
                reportError(e)
            }
            finally {
                setLoading(false)
            }
        }
    }

    fun itemSelected(row: CursorRow?, barcodeSearched: String?) {
        if (row != null && barcodeSearched != null) {
            viewModelScope.launch(dispatchers.default) {
                addNewSearchedItem(row.data, barcodeSearched)
            }
        }
    }
}
