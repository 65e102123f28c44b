/*
 * Backs a dialog in which the user spreads payment amounts over a customer's open documents,
 * grouped by line and by category. The args bundle from buildArgs configures it, and init starts
 * loadData. loadData fills _data with lines and _values with payment entries, then updateState
 * builds the row list published through state. Navigation, sorting and edit methods change
 * _current, _sort, _desc or _values, and then usually call updateState. Payments are stored as
 * strings and parsed to BigDecimal at the decimals scale whenever they are compared or summed.
 * save and cancel post commands carrying dialogId, and the companion helpers read the results
 * bundle back.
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
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentCategoryData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLineData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.screens.document.commands.OpenDocumentsCommand
import gr.dorbeno.sfa.screens.document.model.OpenDocument
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsColumn
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsResult
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsState
import gr.dorbeno.sfa.utils.sumByBigDecimal
import gr.dorbeno.sfa.utils.toBigDecimalOrNull
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

class OpenDocumentsViewModel
/**
 * Passing runInit = false skips loadData, so state stays Init and every line-based method returns
 * early until data exists.
 */
constructor(application: Application, repo: DocumentRepository, args: Bundle?, runInit: Boolean = true) : CoreViewModel<DocumentRepository>(application, repo, runInit) {

    // Sent back unchanged in both Finished and Cancel, so the caller can tell which dialog
    // answered; it is -1 when args is null.
    private val dialogId = args?.getInt(ID) ?: -1
    // A non-null type switches the view model into new mode (isNew); a missing or non-numeric
    // string leaves it null, which means edit mode.
    private val type: FinDocumentLine.EType? = args?.getString(TYPE)?.toIntOrNull()?.let { FinDocumentLine.EType.valueOf(it) }
    private val finDocTypeId = args?.getString(DOC_TYPE)
    private val id = args?.getString(DOC_ID)
    private val customerId = args?.getString(CUSTOMER)
    private val siteId = args?.getString(CUSTOMER_SITE)
    // Defaults to 2 only when args is null, because Bundle.getInt returns 0 for a missing key;
    // negative values are clamped to 0.
    private val decimals = (args?.getInt(DECIMALS) ?: 2).coerceAtLeast(0)
    // Builds the display pattern from decimals, for example "###.##" for 2 and "###" for 0, so
    // amounts show without trailing zeros.
    private val nf: NumberFormat by lazy { DecimalFormat("###" + (if (decimals > 0) "." else "") + "#".repeat(decimals)) }
    private val isNew by lazy { type != null }
    private val load = args?.getBoolean(LOAD) == true

    // Cleared after the first successful remote load, so later loads skip the remote call; save
    // reads it to set CONNECTED.
    private var shouldLoad = true

    // Zero at the working scale, so printed results match other amounts; with decimals 2 it prints
    // as 0.00.
    private val zero by lazy { BigDecimal.ZERO.setScale(decimals) }

    // When true, changeCategoryValue keeps the typed category amount even if it could not all be
    // allocated to documents.
    private val overflow: Boolean by lazy(OpenDocumentsViewModelOverflowClosure2(repo))

    // The customer name is fetched first in loadData, so both Error and normal states can show it.
    private val _customer = AtomicReference<String?>(null)
    // Lines loaded for this dialog; each holds categories, which in turn hold documents.
    private val _data: MutableList<OpenDocumentLineData> = ArrayList()
    // Payment entries keyed by lineId, id and isCategory; id is a category id when isCategory is
    // true, otherwise a document tradeId.
    private val _values: MutableList<OpenDocumentPaymentData> = ArrayList()
    // Categories the user has toggled; updateState passes membership as the row's show flag.
    private val _expandedCategories: MutableList<String> = ArrayList()
    // Once set by a failed load, every later updateState posts Error instead of the list.
    private val _error = AtomicReference<String?>(null)
    // Id of the line being shown; getLine resolves it against _data.
    private val _current = AtomicReference<String?>()
    // The current sort column and direction; sortBy changes them and updateState applies them to
    // documents inside each category.
    private val _sort = AtomicReference(OpenDocumentsColumn.Date)
    private val _desc = AtomicReference(false)

    // Returns null before data loads or when _current matches no line, and most public methods
    // then return without doing anything.
    private fun getLine(): OpenDocumentLineData? {
        return _data.find { it.lineId == _current.get() }
    }

    private val _state: MutableLiveData<OpenDocumentsState> = MutableLiveData(OpenDocumentsState.Init)
    val state: LiveData<OpenDocumentsState> = _state

    init {
        if (runInit) loadData(finDocTypeId, id, customerId, siteId, load, decimals, args)
    }

    // region Initialization
    private fun loadData(finDocTypeId: String?, id: String?, customerId: String?, siteId: String?, reloadData: Boolean, decimals: Int, args: Bundle?) {
        // Runs on viewModelScope. Every failure is turned into the error state and the finally
        // block always publishes a state.
        viewModelScope.launch {
            setLoading(true)
            try {
                _customer.set(repo.getCustName(id, customerId).getOrNull())

                // The remote refresh runs only when requested and not yet done; a failed refresh
                // is reported but not thrown, so local data still loads.
                if (reloadData && shouldLoad) {
                    finDocTypeId ?: throw MessageThrowable("Υπήρξε πρόβλημα κατά την ανάκτηση του τύπου παραστατικού")
                    val result = repo.loadRemoteData(finDocTypeId, customerId, id)
                    if (result.hasError) reportError(result.error) else shouldLoad = false
                }
                if (isNew && customerId.isNullOrBlank()) {
                    throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο πελάτης")
                }
                // New mode loads the customer's open documents under NEW_LINE_ID, while edit mode
                // loads the saved lines of document id.
                val data = (if (isNew && !customerId.isNullOrBlank()) repo.loadNewData(customerId, siteId, NEW_LINE_ID, decimals) else {
                    if (id == null) throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός του παραστατικού")
                    repo.loadLineData(id, decimals)
                }).getOrThrow

                // Emptiness is checked across all lines and categories, so one document anywhere
                // is enough to continue.
                val results = data.lines.flatMap { it.categories }.flatMap { it.documents }
                if (results.isEmpty()) {
                    if (isNew) {
                        throw MessageThrowable("Δεν υπάρχουν ανοιχτά παραστατικά για το συγκεκριμένο πελάτη")
                    } else {
                        throw MessageThrowable("Δεν έχετε καταχωρήσει γραμμές στο παραστατικό")
                    }
                }

                // Appends rather than replaces; loadData only runs from init, so both lists start
                // empty.
                _data.addAll(data.lines)

                _values.addAll(data.values)

                _current.set(data.lines.firstOrNull()?.lineId)

                // Merges values passed in under VALUES, the key getValues also uses: an entry
                // matching on category flag, lineId and id gets its payment overwritten, and
                // anything else is appended.
                val values = args?.getParcelableArrayList<OpenDocumentsResult>(VALUES)
                        ?: emptyList()
                values.forEach { result ->
                    val idx = _values.indexOfFirst { it.isCategory == result.category && it.lineId == result.lineId && it.id == result.id }
                    when (idx) {
                        -1 -> {
                            _values.add(OpenDocumentPaymentData(result.lineId, result.id, result.category, result.value.toString()))
                        }
                        else -> {
                            val value = _values[idx]
                            _values[idx] = value.copy(payment = result.value.toString())
                        }
                    }
                }
            } catch (e: Throwable) {
                // The error is reported first, then its message (or a fallback) is kept in _error
                // so updateState posts Error.
                reportError(e, true)
                _error.set(e.message ?: "Άγνωστο λάθος κατά την φόρτωση δεδομένων")
            } finally {
                // Runs on success and failure alike, so the screen leaves Init and loading is
                // always switched off.
                updateState()
                setLoading(false)
            }
        }
    }
    // endregion

    // region Update state
    private fun updateState() {
        // An error always wins over any loaded data.
        _error.get()?.let { msg ->
            _state.postValue((OpenDocumentsState.Error(_customer.get(), msg)))
            return
        }

        // Without a current line nothing is posted and the previous state stays visible.
        val line = getLine() ?: return

        val ret = mutableListOf<OpenDocument>()

        val column = _sort.get()
        val desc = _desc.get()
        line.categories.sortedWith(OpenDocumentsViewModelUpdateStateInlinedSortedByClosure()).forEach { category ->
            val expanded = category.documents.all { it.allowChange }
            val show = _expandedCategories.contains(category.id)
            // A blank category id gets a translated label; a null description falls back to "-".
            val catDescription = if (category.id.isBlank()) getString("Χωρίς") else category.description
                    ?: "-"
            // This line's category entry, or an empty string when the category has no stored
            // amount yet.
            val payment = _values.find { it.lineId == line.lineId && it.id == category.id && it.isCategory }?.payment
                    ?: ""
            // Residual is what remains due after the category amount, floored at zero. For
            // example, due 100.00 with payment "30" gives 70.00, and payment "120" gives 0.00.
            val connected = payment.toBigDecimalOrNull(decimals) ?: zero
            val due = category.documents.sumByBigDecimal(selector = OpenDocumentsViewModelUpdateStateResidualClosure1x1)
            val residual = if (connected >= due) zero else {
                due.subtract(connected).setScale(decimals, RoundingMode.HALF_UP)
            }
            // The header row is left out only for a blank-id category that is the line's sole
            // category.
            if (category.id.isNotBlank() || line.categories.size > 1) {
                ret.add(OpenDocument.OpenDocumentCategory(category.id, show, catDescription, due.toString(), payment, residual.toString(), decimals, expanded))
            }
            when (column) {
                // A null column keeps the loaded document order.
                null -> (category.documents)
                OpenDocumentsColumn.Date -> if (desc) (category.documents).sortedWith(OpenDocumentsViewModelSpecialInlinedSortedByDescendingClosure()) else (category.documents).sortedWith(OpenDocumentsViewModelSpecialInlinedSortedByClosure())
                OpenDocumentsColumn.Value -> if (desc) (category.documents).sortedWith(OpenDocumentsViewModelSpecialInlinedSortedByDescendingClosure2()) else (category.documents).sortedWith(OpenDocumentsViewModelSpecialInlinedSortedByClosure2())
                OpenDocumentsColumn.Open -> if (desc) (category.documents).sortedWith(OpenDocumentsViewModelSpecialInlinedSortedByDescendingClosure3()) else (category.documents).sortedWith(OpenDocumentsViewModelSpecialInlinedSortedByClosure3())
            }.forEach { document ->
                val documentPayment = _values.find { it.lineId == line.lineId && !it.isCategory && it.id == document.tradeId }?.payment
                        ?: ""
                // Sums this document's entries over all lines. For example, residual 50 with 20 on
                // one line and 10 on another leaves a docResidual of 20.00.
                val docConnected = _values.filter { it.id == document.tradeId }.sumByBigDecimal(decimals, RoundingMode.HALF_UP) { it.payment.toBigDecimalOrNull() ?: zero }
                val docResidual = document.residual.subtract(docConnected).setScale(decimals, RoundingMode.HALF_UP)
                // A document is editable when it allows changes and either carries a mark or the
                // type is not Credit; the last argument flags an unmarked document under Credit.
                ret.add(OpenDocument.OpenDocumentItem(document.tradeId, line.lineId, document.code, document.date, nf.format(document.amount), nf.format(document.residual), documentPayment, docResidual.toString(), document.allowChange && (document.hasMark || type != FinDocumentLine.EType.Credit), decimals, document.site, !document.hasMark && type == FinDocumentLine.EType.Credit))
            }
        }

        // Document entries and category entries of this line are summed separately, and the larger
        // is shown. For example, a category entry of 100 against document entries of 80 shows 100.
        val total = _values.filter { it.lineId == line.lineId && !it.isCategory }.sumByBigDecimal(decimals, RoundingMode.HALF_UP) { it.payment.toBigDecimalOrNull() ?: zero }.toString()
        val catTotal = _values.filter { it.lineId == line.lineId && it.isCategory }.sumByBigDecimal(decimals, RoundingMode.HALF_UP) { it.payment.toBigDecimalOrNull() ?: zero }.toString()
        val resultTotal = if (BigDecimal(catTotal) > BigDecimal(total)) catTotal else total

        val state = when {
            isNew -> OpenDocumentsState.New(_customer.get(), ret, column, desc, resultTotal)
            else -> OpenDocumentsState.Edit(_customer.get(), line.description, ret, column, desc, resultTotal)
        }

        _state.postValue(state)
    }
    // endregion

    // region Navigation
    fun moveFirst() {
        // In new mode the only line is NEW_LINE_ID, so every move lands on it.
        if (isNew) _current.set(NEW_LINE_ID) else _current.set(_data.firstOrNull()?.lineId)
        updateState()
    }

    fun moveLast() {
        if (isNew) _current.set(NEW_LINE_ID) else _current.set(_data.lastOrNull()?.lineId)
        updateState()
    }

    fun moveForward() {
        val current = _current.get() ?: return
        // If the current id is not found the index is -1, so moving forward selects the first
        // line; at the last line the index is clamped and stays put.
        val index = _data.indexOfFirst { it.lineId == current }
        _current.set(if (isNew) NEW_LINE_ID else _data.getOrNull((index + 1).coerceAtMost(_data.lastIndex))?.lineId
                ?: return)
        updateState()
    }

    fun moveBack() {
        val current = _current.get() ?: return
        // An unfound index gives -2, which is clamped to 0, so the first line is selected.
        val index = _data.indexOfFirst { it.lineId == current }
        _current.set(if (isNew) NEW_LINE_ID else _data.getOrNull((index - 1).coerceAtLeast(0))?.lineId
                ?: return)
        updateState()
    }
    // endregion

    // region Sorting
    fun sortByDate() {
        sortBy(OpenDocumentsColumn.Date)
    }

    fun sortByValue() {
        sortBy(OpenDocumentsColumn.Value)
    }

    fun sortByOpen() {
        sortBy(OpenDocumentsColumn.Open)
    }

    private fun sortBy(column: OpenDocumentsColumn) {
        // Choosing the same column flips the direction; a new column always starts descending.
        if (_sort.get() == column) {
            _desc.set(!_desc.get())
        } else {
            _sort.set(column)
            _desc.set(true)
        }
        updateState()
    }
    // endregion

    // region Open documents changes
    fun changeValue(id: String, value: String, user: Boolean) {
        // Calls not triggered by the user are ignored, so programmatic field updates do not change
        // stored values.
        if (!user) return
        try {
            var changed = false

            val line = getLine() ?: return
            val category = line.categories.find { category -> category.documents.any { doc -> doc.tradeId == id } }
                    ?: return
            val doc = category.documents.find { it.tradeId == id } ?: return

            val idx = _values.indexOfFirst { it.lineId == line.lineId && !it.isCategory && it.id == id }
            // Sums this document's entries over all lines, so amounts paid on other lines count
            // against the same residual.
            val connected = _values.filter { !it.isCategory && it.id == id }.sumByBigDecimal(decimals, RoundingMode.HALF_UP) { it.payment.toBigDecimalOrNull(decimals)
                    ?: zero }
            val valueBD = value.toBigDecimalOrNull(decimals) ?: zero
            val connectedValue = (if (idx == -1) null else _values[idx].payment.toBigDecimalOrNull(decimals))
                    ?: zero
            // A value above the document's residual is not stored, but the state is still refreshed
            if (!(connected.subtract(connectedValue)).add(valueBD).let { it > doc.residual }) {
                if (idx != -1) {
                    val old = _values[idx]
                    val new = old.copy(payment = value)
                    _values[idx] = new
                    // Comparing data-class copies means retyping the same value neither rebuilds
                    // the state nor recomputes the category.
                    if (old != new) changed = true
                } else {
                    _values.add(OpenDocumentPaymentData(line.lineId, id, false, value))
                    changed = true
                }
            } else {
                changed = true
            }

            if (changed) {
                // The predicate receives the ids of every other category on this line and their
                // documents.
                doClearOtherCategoryValues(id, false)

                // The entries the predicate picks are dropped, then the category entry is rebuilt
                // as the sum of this line's document entries in the category.
                _values.removeAll(OpenDocumentsViewModelChangeValueClosure(line, category))
                val total = category.documents.map { it.tradeId }.let { ids ->
                    _values.filter { it.lineId == line.lineId && !it.isCategory && ids.contains(it.id) }.sumByBigDecimal(decimals, RoundingMode.HALF_UP) { it.payment.toBigDecimalOrNull(decimals)
                            ?: zero }.toString()
                }
                _values.add(OpenDocumentPaymentData(line.lineId, category.id, true, total))

                updateState()
            }
        } catch (e: Throwable) {
            // Parse or lookup failures are only reported and the stored values stay as they were.
            reportError(e)
        }
    }

    fun toggleCategory(id: String) {
        if (_expandedCategories.contains(id)) _expandedCategories.remove(id) else _expandedCategories.add(id)
        updateState()
    }

    fun collectCategory(id: String) {
        val line = getLine() ?: return
        val category = line.categories.find { it.id == id } ?: return

        val list = category.documents

        // Entries picked by the predicate are removed before each document is set to its full
        // residual and the category gets the selector's total.
        _values.removeAll(OpenDocumentsViewModelCollectCategoryClosure(line, id, list))

        val total = list.sumByBigDecimal(decimals, RoundingMode.HALF_UP, OpenDocumentsViewModelCollectCategoryTotalClosure).toString()

        _values.add(OpenDocumentPaymentData(line.lineId, id, true, total))
        list.forEach {
            val value = it.residual.setScale(decimals, RoundingMode.HALF_UP).toString()
            _values.add(OpenDocumentPaymentData(line.lineId, it.tradeId, false, value))
        }

        doClearOtherCategoryValues(id, true)

        updateState()
    }

    fun clearCategory(id: String) {
        val line = getLine() ?: return
        // A missing category gives an empty document list, but the predicate still runs and the
        // state refreshes.
        val list = line.categories.find { it.id == id }?.documents ?: emptyList()

        _values.removeAll(OpenDocumentsViewModelClearCategoryClosure(line, id, list))

        updateState()
    }

    fun changeCategoryValue(id: String, value: String, user: Boolean) {
        if (!user) return

        val line = getLine() ?: return
        val category = line.categories.find { it.id == id } ?: return
        val list = category.documents

        var payment = value.toBigDecimalOrNull(decimals) ?: zero

        // Entries for this line and category are cleared first, so allocation starts from nothing.
        _values.removeAll(OpenDocumentsViewModelChangeCategoryValueClosure(line, category, list))

        var i = 0
        // Allocates greedily in the loaded document order, not the displayed sort. For example,
        // 150 over residuals 100 and 80 with nothing on other lines gives 100, then 50.
        while (payment > zero && i < list.size) {
            val doc = list[i]
            // Only other lines count here, because this line's entries were just removed.
            val connected = _values.filter { it.lineId != line.lineId && !it.isCategory && it.id == doc.tradeId }.sumByBigDecimal(decimals, RoundingMode.HALF_UP) { it.payment.toBigDecimalOrNull() ?: zero }
            val allocated = if (doc.residual > connected.add(payment)) payment else doc.residual.subtract(connected)
            _values.add(OpenDocumentPaymentData(line.lineId, doc.tradeId, false, allocated.toString()))
            payment = payment.subtract(allocated)
            i++
        }

        // Without overflow, leftover money makes the category amount come from the selector over
        // the documents instead of the typed value.
        val resultValue = if (overflow || payment == zero) value else list.sumByBigDecimal(decimals, RoundingMode.HALF_UP, OpenDocumentsViewModelChangeCategoryValueFinalValueClosure).toString()

        _values.add(OpenDocumentPaymentData(line.lineId, id, true, resultValue))

        doClearOtherCategoryValues(id, true)

        updateState()
    }

    fun collectDocument(id: String) {
        val line = getLine() ?: return
        // Goes through changeValue with user = true, so the residual check against other lines
        // still applies.
        line.categories.map { it.documents }.flatten().find { it.tradeId == id }?.let {
            val residual = it.residual.setScale(decimals).toString()
            changeValue(id, residual, true)
        }
    }

    // Returns the removeAll result, or false when the line or the category is not found; callers
    // ignore it.
    private fun doClearOtherCategoryValues(id: String, isCategory: Boolean): Boolean {
        val line = getLine() ?: return false
        val category: OpenDocumentCategoryData = if (isCategory) line.categories.find { it.id == id }
                ?: return false else line.categories.find { category -> category.documents.any { doc -> doc.tradeId == id } }
                ?: return false
        return line.categories.filter { it.id != category.id }.let {
            it.map { category -> category.id } to it.map { category -> category.documents }.flatten().map { document -> document.tradeId }
        }.let { (categories, documents) -> _values.removeAll(OpenDocumentsViewModelDoClearOtherCategoryValuesClosure(line, categories, documents)) }
    }
    // endregion

    fun save() {
        // Entries that fail to parse or are not above zero are left out of the results.
        val data = _values.map {
            val payment = it.payment.toBigDecimalOrNull(decimals) ?: zero
            OpenDocumentsResult(it.lineId, it.id, it.isCategory, payment)
        }.filter { it.value > zero }
        // CONNECTED is true only when a load was requested and the remote load succeeded.
        command.postValue(OpenDocumentsCommand.Finished(dialogId, bundleOf(
                DECIMALS to decimals,
                TYPE to type?.value?.toString(),
                CONNECTED to (load && !shouldLoad),
                RESULTS to data
        )))
    }

    fun cancel() {
        command.postValue(OpenDocumentsCommand.Cancel(dialogId))
    }

    // The key matches the one loadData reads, so passing this pair back into the args restores the
    // amounts.
    fun getValues(): Pair<String, List<OpenDocumentsResult>> {
        return VALUES to _values
                .filter { (it.payment.toBigDecimalOrNull()?.setScale(decimals) ?: zero) > zero }
                .map { OpenDocumentsResult(it.lineId, it.id, it.isCategory, BigDecimal(it.payment).setScale(decimals, RoundingMode.HALF_UP)) }
    }

    fun showWarningMessage() {
        showWarning("Δεν υπάρχει EBMARK για το συγκεκριμένο παραστατικό,λόγω χρήσης πιστωτικής δεν μπορεί να χρησιμοποιηθεί η γραμμή")
    }

    // Keys carry the TAG prefix except RESULTS, which uses its own fixed name.
    companion object {
        const val TAG = "OpenDocumentsViewModel"
        private const val ID = "${TAG}_id"
        /**
         * Used as the lineId of the single line in new mode; getResults removes it from returned
         * line ids.
         */
        private const val NEW_LINE_ID = "${TAG}_NEW_LINE"
        private const val DOC_TYPE = "${TAG}_doc_type"
        private const val DOC_ID = "${TAG}_doc_id"
        private const val CUSTOMER = "${TAG}_customer"
        private const val CUSTOMER_SITE = "${TAG}_customer_site"
        private const val DECIMALS = "${TAG}_decimals"
        private const val LOAD = "${TAG}_load"
        private const val CONNECTED = "${TAG}_connected"
        private const val TYPE = "${TAG}_type"
        private const val RESULTS = "open_documents_dialog_results"
        private const val VALUES = "${TAG}_values"

        /**
         * VALUES is not included here and must be added to the bundle separately.
         */
        fun buildArgs(id: Int, finDocTypeId: String, finDocumentId: String?, customerId: String?, customerSiteId: String?, decimals: Int, type: FinDocumentLine.EType?, shouldLoadData: Boolean) = bundleOf(
                ID to id,
                DOC_TYPE to finDocTypeId,
                DOC_ID to finDocumentId,
                DECIMALS to decimals,
                TYPE to type?.value?.toString(),
                CUSTOMER to customerId,
                CUSTOMER_SITE to customerSiteId,
                LOAD to shouldLoadData
        )

        /**
         * Removes NEW_LINE_ID from each lineId, so results collected in new mode no longer contain
         * it; a null bundle or missing list gives an empty list.
         */
        fun getResults(bundle: Bundle?): List<OpenDocumentsResult> = bundle?.getParcelableArrayList<OpenDocumentsResult>(RESULTS)?.map { r -> r.copy(lineId = r.lineId.replace(NEW_LINE_ID, "")) }
                ?: emptyList()

        fun getType(bundle: Bundle): FinDocumentLine.EType? = bundle.getString(TYPE)?.toIntOrNull()?.let { FinDocumentLine.EType.valueOf(it) }

        /**
         * Returns 0 when the key is missing, because that is Bundle.getInt's default.
         */
        fun getDecimals(bundle: Bundle): Int = bundle.getInt(DECIMALS)

        fun hasConnected(bundle: Bundle): Boolean = bundle.getBoolean(CONNECTED, false)
    }

}
