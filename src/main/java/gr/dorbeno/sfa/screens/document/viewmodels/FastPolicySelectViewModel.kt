/*
 * Reads the ids and an opaque payload from the argument bundle, loads the matching commercial
 * policies from the repository, and exposes one screen state built from four live values: the
 * loaded list, the selected entry, the viewed entry and an error. Taps on a row toggle selection
 * or viewing by policy id. save posts a Finished command whose bundle carries the selected entry's
 * two ids and the untouched payload, which the caller reads back with getResult. Loading starts in
 * init only when runInit is true.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Application
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.data.repos.entities.FastPolicyData
import gr.dorbeno.sfa.screens.document.commands.FastPolicyCommand
import gr.dorbeno.sfa.screens.document.model.FastPolicy
import gr.dorbeno.sfa.screens.document.model.FastPolicyResult
import gr.dorbeno.sfa.screens.document.model.FastPolicyState
import gr.dorbeno.sfa.utils.Mediator4
import kotlinx.coroutines.launch

class FastPolicySelectViewModel(
    application: Application,
    repo: DocumentRepository,
    args: Bundle?,
    runInit: Boolean = true
) :
    CoreViewModel<DocumentRepository>(application, repo, runInit) {

    companion object {
        const val TAG = "FastPolicySelectViewModel"

        /**
         * Every key is prefixed with TAG, and buildArgs, the constructor and getResult must all
         * use these same constants.
         */
        private const val ID = "${TAG}_id"
        private const val ITEM_ID = "${TAG}_item_id"
        private const val COMPANY_ID = "${TAG}_company_id"
        private const val CUSTOMER_ID = "${TAG}_customer_id"
        private const val DOC_TYPE_ID = "${TAG}_doc_type_id"
        private const val WAREHOUSE_ID = "${TAG}_warehouse_id"
        private const val PAYLOAD = "${TAG}_payload"
        private const val RESULTS = "${TAG}_results"

        fun buildArgs(
            id: Int,
            itemId: String,
            companyId: String,
            customerId: String,
            docTypeId: String,
            warehouseId: String,
            payload: Bundle?
        ) = bundleOf(
            ID to id,
            ITEM_ID to itemId,
            COMPANY_ID to companyId,
            CUSTOMER_ID to customerId,
            DOC_TYPE_ID to docTypeId,
            WAREHOUSE_ID to warehouseId,
            PAYLOAD to payload
        )

        /**
         * Returns null when the bundle is null or has no RESULTS entry. save also stores null
         * under RESULTS when nothing is selected, so null can also mean "no selection".
         */
        fun getResult(bundle: Bundle?): FastPolicyResult? {
            return bundle?.getParcelable(RESULTS)
        }
    }

    /**
     * Falls back to -1 only when args is null. A bundle without the key yields Bundle.getInt's
     * default of 0.
     */
    private val id: Int = args?.getInt(ID) ?: -1
    private val itemId: String? = args?.getString(ITEM_ID)
    private val companyId: String? = args?.getString(COMPANY_ID)
    private val customerId: String? = args?.getString(CUSTOMER_ID)
    private val docTypeId: String? = args?.getString(DOC_TYPE_ID)
    private val warehouseId: String? = args?.getString(WAREHOUSE_ID)
    private val payload: Bundle? = args?.getBundle(PAYLOAD)

    private val _error = MutableLiveData<String?>(null)
    private val _selected = MutableLiveData<FastPolicyData?>(null)
    private val _viewing = MutableLiveData<FastPolicyData?>(null)
    private val _data = MutableLiveData<List<FastPolicyData>>(emptyList())

    /**
     * Each state value is produced by combineData from these four sources, passed in this
     * parameter order.
     */
    val state: LiveData<FastPolicyState> = Mediator4(_data, _selected, _viewing, _error, ::combineData)

    init {
        if (runInit) loadData(itemId, companyId, customerId, docTypeId, warehouseId)
    }

    //region Data Loading
    private fun loadData(
        itemId: String?,
        companyId: String?,
        customerId: String?,
        docTypeId: String?,
        warehouseId: String?
    ) {
        // setLoading(true) runs before the try block and is undone in finally, so the loading flag
        // clears on both success and failure.
        viewModelScope.launch {
            setLoading(true)
            try {
                // Clears any earlier error, because combineData shows an error in preference to
                // the data.
                _error.postValue(null)
                // Any missing id throws before the repository is called. Its message then becomes
                // the error state through the catch block.
                val policies = repo.loadCommercialPolicies(
                    companyId ?: throw Throwable(getString("Δεν μπόρεσε να βρεθεί η εταιρεία")),
                    itemId ?: throw Throwable(getString("Δεν μπόρεσε να βρεθεί το προϊόν")),
                    customerId ?: throw Throwable(getString("Δεν μπόρεσε να βρεθεί ο πελάτης")),
                    docTypeId ?: throw Throwable(getString("Δεν μπόρεσε να βρεθεί ο τύπος του παραστατικού")),
                    warehouseId ?: throw Throwable(getString("Δεν μπόρεσε να βρεθεί η αποθήκη σας"))
                ).getOrThrow(getString("Δεν ήταν δυνατή η ανάκτηση δεδομένων, δοκιμάστε ξανά"))

                // Drops the selection before publishing the new list, so no stale entry stays
                // selected.
                _selected.postValue(null)
                _data.postValue(policies)
            } catch (t: Throwable) {
                reportError(t, true)
                // Uses a generic message when the throwable carries none.
                _error.postValue(t.message ?: getString("Άγνωστο λάθος κατά την φόρτωση δεδομένων"))
            } finally {
                setLoading(false)
            }
        }
    }
    //endregion

    //region User Actions
    fun policySelect(fastPolicy: FastPolicy) {
        // Tapping the selected policy again clears the selection. Otherwise the matching entry is
        // looked up by id in the loaded list, giving null if no entry matches.
        if (_selected.value?.id == fastPolicy.id) {
            _selected.postValue(null)
        } else {
            _selected.postValue(_data.value?.find { it.id == fastPolicy.id })
        }
    }

    /**
     * Uses the same toggle as policySelect, but for the entry whose offer info is shown.
     */
    fun policyView(fastPolicy: FastPolicy) {
        if (_viewing.value?.id == fastPolicy.id) {
            _viewing.postValue(null)
        } else {
            _viewing.postValue(_data.value?.find { it.id == fastPolicy.id })
        }
    }
    //endregion

    //region State Setup
    private fun combineData(
        data: List<FastPolicyData>?,
        selected: FastPolicyData?,
        viewing: FastPolicyData?,
        error: String?
    ): FastPolicyState {
        // The error takes priority over data. For example, an error "x" with three loaded policies
        // yields Error("x"). _data starts as an empty list, so Init appears only if data is null.
        return when {
            error != null -> FastPolicyState.Error(error)
            // Each row's viewing and selected flags come from equality with the stored entries.
            // The viewed entry's offerInfo is passed alongside, or null if nothing is viewed.
            data != null -> FastPolicyState.View(data.map {
                FastPolicy(
                    it.id,
                    it.scenario,
                    it.ruleDescription,
                    it.priority,
                    it.ruleOrder,
                    viewing == it,
                    selected == it
                )
            }, viewing?.offerInfo)

            else -> FastPolicyState.Init
        }
    }
    //endregion

    //region User Actions
    fun save() {
        // The caller's id is echoed back so it can match the result to its request.
        command.postValue(
            FastPolicyCommand.Finished(
                id, bundleOf(
                    RESULTS to _selected.value?.let {
                        FastPolicyResult(
                            it.drulID,
                            it.dscnID,
                            payload
                        )
                    }
                )
            )
        )
    }

    /**
     * Cancel carries only the id, with no result bundle.
     */
    fun cancel() {
        command.postValue(FastPolicyCommand.Cancel(id))
    }
    //endregion
}
