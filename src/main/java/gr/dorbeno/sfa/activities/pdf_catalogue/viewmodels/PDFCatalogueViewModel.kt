/*
 * Lets the user open a PDF catalogue, tap item links inside it, enter quantities and pass the
 * resulting cart to the current item-selection job. selectFiles asks the repository for catalogue
 * files: a single file is opened at once, while several produce a SelectFile command whose choice
 * comes back through loadPdf. linkClicked turns a link into one database row, stores it in curItem
 * and asks the UI for a quantity with GetQuantity. quantitySelected then adds that item to the
 * items map, which backs the cart LiveData, deleteItem and finished. quantitySelected only has an
 * effect after a link lookup has succeeded.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue.viewmodels

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.pdf_catalogue.commands.PDFCatalogueCommand
import gr.dorbeno.sfa.activities.pdf_catalogue.models.CartItem
import gr.dorbeno.sfa.activities.pdf_catalogue.models.CartItemData
import gr.dorbeno.sfa.activities.pdfsignature.repos.PDFRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionManager
import gr.dorbeno.sfa.utils.toUUIDOrNull
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.store.StoreItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PDFCatalogueViewModel(app: Application, repo: PDFRepository, intent: Intent?) : CoreViewModel<PDFRepository>(app, repo) {

    private val _pdf = MutableLiveData<File?>(null)
    val pdf: LiveData<File?> = _pdf

    private val _cart = MutableLiveData<List<CartItem>>()
    val cart: LiveData<List<CartItem>> = _cart

    /**
     * Copied once from the "extra_data" bundle. A key whose value is not a String is stored as
     * null, and linkClicked replaces that null with an empty string.
     */
    private val extras = mutableMapOf<String, String?>()

    /**
     * Map keys are CartItemData, so selecting a quantity for a key equal to an existing one
     * replaces its quantity instead of adding a second line.
     */
    private val items = mutableMapOf<CartItemData, Double>()

    /**
     * Cached after the first successful load. A failed load leaves it null, so the next link click
     * tries again.
     */
    private var loadQuery: String? = null

    /**
     * Cleared at the start of every link click and set only once a link resolves to exactly one
     * row, so a quantity that arrives after a failed lookup is ignored.
     */
    private var curItem: CartItemData? = null

    init {
        val extraData = intent?.extras?.getBundle("extra_data")
        extraData?.keySet()?.forEach {
            extras[it] = extraData.getString(it)
        }
    }

    fun selectFiles() {
        setLoading(true)
        viewModelScope.launch {
            try {
                // An empty result shows a warning. One file is opened without asking, and more
                // than one lets the user pick through a SelectFile command.
                val files = repo.getPdfFiles().getOrThrow
                if (files.isEmpty()) {
                    showWarning("Δεν ήταν δυνατή η εύρεση καταλόγων pdf, βεβαιωθείτε ότι ο φάκελος SFA περιέχει έναν υποφάκελο catalogue με τα αρχεία")
                } else {
                    if (files.size == 1) {
                        doLoadPdf(files.first())
                    } else {
                        command.postValue(PDFCatalogueCommand.SelectFile(files))
                    }
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    fun loadPdf(file: File) {
        setLoading(true)
        // Runs on the IO dispatcher. doLoadPdf publishes with postValue, which can be called from
        // this background thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                doLoadPdf(file)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Errors are handled here, so callers' finally blocks only reset the loading flag. The
     * repository step must succeed before the file is published; on failure pdf keeps its previous
     * value.
     */
    private suspend fun doLoadPdf(file: File) {
        try {
            repo.moveFileToCache(file).getOrThrow
            _pdf.postValue(file)
        } catch (e: Throwable) {
            reportError(e, false)
            showMessage(getString("Προέκυψε πρόβλημα κατά τη φόρτωση του αρχείου pdf"))
        }
    }

    /**
     * Asks for confirmation only when the cart holds at least one item.
     */
    fun backPressed() {
        if (items.isEmpty()) {
            command.postValue(PDFCatalogueCommand.MoveBack)
        } else {
            command.postValue(PDFCatalogueCommand.ConfirmExit)
        }
    }

    fun confirmExit() {
        command.postValue(PDFCatalogueCommand.MoveBack)
    }

    /**
     * Runs synchronously on the calling thread. An empty cart exits with false. With items present
     * and no current job, nothing is handed over and no command is posted.
     */
    fun finished() {
        setLoading(true)
        try {
            if (items.isEmpty()) {
                command.postValue(PDFCatalogueCommand.Exit(false))
                return
            }
            ItemSelectionManager.getInstance().currentJob?.let { job ->
                val storeItems = mutableListOf<StoreItem>()
                items.forEach { (data, qty) ->
                    val row = CursorRow()
                    // Every column of the looked-up row is copied first, and the fixed fields
                    // below are put afterwards, so they are written last for columns with the same
                    // name.
                    data.data.forEach { (key, value) ->
                        row.put(key, value)
                    }
                    with(row) {
                        put("ItemId", data.itemId.toString())
                        put("attrlookupid1", data.attr1?.toString())
                        put("attrlookupid2", data.attr2?.toString())
                        put("attrlookupid3", data.attr3?.toString())
                        put("LineType", 1)
                        put("QuantityUnit1", qty)
                    }
                    storeItems += StoreItem("IAKey", row)
                }
                job.addItemsResult(storeItems)
                command.postValue(PDFCatalogueCommand.Exit(true))
            }
        } finally {
            setLoading(false)
        }
    }

    fun linkClicked(url: String) {
        setLoading(true)
        curItem = null
        viewModelScope.launch {
            try {
                if (loadQuery == null) {
                    // The query parameters are the intent extras, with nulls turned into empty
                    // strings, plus withAttributes=true. getOrNull turns a failed load into null,
                    // which the next line reports as a message.
                    loadQuery = repo.loadQueryInfo("anew/orders/model/pick_items_list.tbd", extras.mapValues { it.value ?: "" } + mapOf("withAttributes" to "true")).getOrNull()?.query
                }
                loadQuery ?: throw MessageThrowable("Προέκυψε πρόβλημα κατά τη φόρτωση του ερωτήματος αναζήτησης")

                // Link format: itemId&attr1&attr2&attr3&alternativeItemId
                val params = url.removePrefix("http://sfa/").removePrefix("https://sfa/").split("&")
                val itemId = params[0].toUUIDOrNull() ?: throw MessageThrowable("Λάθος σύνδεσμος, βεβαιωθείτε ότι ο σύνδεσμος είναι στη σωστή μορφή")
                // A missing or empty segment means no attribute, but a non-empty segment that is
                // not a UUID rejects the whole link.
                val attr1 = if (params.getOrNull(1) != null && params.getOrNull(1) != "") {
                    params[1].toUUIDOrNull() ?: throw MessageThrowable("Λάθος σύνδεσμος, βεβαιωθείτε ότι ο σύνδεσμος είναι στη σωστή μορφή")
                } else {
                    null
                }
                val attr2 = if (params.getOrNull(2) != null && params.getOrNull(2) != "") {
                    params[2].toUUIDOrNull() ?: throw MessageThrowable("Λάθος σύνδεσμος, βεβαιωθείτε ότι ο σύνδεσμος είναι στη σωστή μορφή")
                } else {
                    null
                }
                val attr3 = if (params.getOrNull(3) != null && params.getOrNull(3) != "") {
                    params[3].toUUIDOrNull() ?: throw MessageThrowable("Λάθος σύνδεσμος, βεβαιωθείτε ότι ο σύνδεσμος είναι στη σωστή μορφή")
                } else {
                    null
                }
                val alternativeId = if (params.getOrNull(4) != null && params.getOrNull(4) != "") {
                    params[4].toUUIDOrNull() ?: throw MessageThrowable("Λάθος σύνδεσμος, βεβαιωθείτε ότι ο σύνδεσμος είναι στη σωστή μορφή")
                } else {
                    null
                }

                // Filters are appended after the loaded query. A null attribute becomes IS NULL,
                // so a link without attributes only matches rows where that attribute is unset.
                // alternativeId filters only when it is given. The inserted values are parsed
                // UUIDs or the repository's company id.
                val sql = StringBuilder(loadQuery)
                sql.append(" WHERE i.ItemId = '").append(itemId).append("' ")
                sql.append(" AND i.CompanyId = '").append(repo.companyId).append("' ")
                if (attr1 == null) {
                    sql.append(" AND iac.attrLookupId1 IS NULL ")
                } else {
                    sql.append(" AND iac.attrLookupId1 = '").append(attr1).append("' ")
                }
                if (attr2 == null) {
                    sql.append(" AND iac.attrLookupId2 IS NULL ")
                } else {
                    sql.append(" AND iac.attrLookupId2 = '").append(attr2).append("' ")
                }
                if (attr3 == null) {
                    sql.append(" AND iac.attrLookupId3 IS NULL ")
                } else {
                    sql.append(" AND iac.attrLookupId3 = '").append(attr3).append("' ")
                }
                if (alternativeId != null) {
                    sql.append(" AND iac.AlternativeItemId = '").append(alternativeId).append("' ")
                }
                val list = repo.loadRawQuery(sql.toString()).getOrThrow
                // Exactly one row is required: more than one and none each raise their own
                // message.
                if (list.size > 1) {
                    throw MessageThrowable("Βρέθηκαν πάρα πολλά προϊόντα")
                }
                if (list.isEmpty()) {
                    throw MessageThrowable("Δεν βρέθηκε το προϊόν")
                }
                val first = list.first()
                val description = first["Description"]?.toString() ?: throw MessageThrowable("Προέκυψε πρόβλημα κατά τη φόρτωση των δεδομένων")
                val unit = first["MeasurementUnitACode"]?.toString() ?: throw MessageThrowable("Προέκυψε πρόβλημα κατά τη φόρτωση των δεδομένων")
                // The as? casts need an exact boxed Int and Double. Any other type or a missing
                // column ends in the data-loading message.
                val decimals = (first["valueDecs"] as? Int) ?: throw MessageThrowable("Προέκυψε πρόβλημα κατά τη φόρτωση των δεδομένων")
                val price = (first["price"] as? Double) ?: throw MessageThrowable("Προέκυψε πρόβλημα κατά τη φόρτωση των δεδομένων")

                // The full row is kept as the last argument, so finished can copy all its columns
                // into the stored line. alternativeId is only used for filtering and is not
                // stored.
                val item = CartItemData(
                    itemId,
                    attr1,
                    attr2,
                    attr3,
                    description,
                    unit,
                    price,
                    decimals,
                    first
                )
                curItem = item
                command.postValue(PDFCatalogueCommand.GetQuantity(item.description, item.decimals))
            } catch (me: MessageThrowable) {
                showWarning(me.message)
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * curItem is not cleared here, so entering another quantity for the same lookup overwrites the
     * earlier one. The cart list is rebuilt from the whole map in its insertion order.
     */
    fun quantitySelected(number: Double) {
        curItem?.let {
            items[it] = number
            _cart.postValue(items.map { (item, quantity) ->
                CartItem(
                    item.itemId,
                    item.attr1,
                    item.attr2,
                    item.attr3,
                    item.description,
                    item.unit,
                    item.price,
                    quantity
                )
            })
        }
    }

    /**
     * Lines are matched by item id and the three attributes only, and the first match is removed.
     * If nothing matches, the cart is not republished.
     */
    fun deleteItem(item: CartItem) {
        items.keys.firstOrNull {
            item.itemId == it.itemId && item.attr1 == it.attr1 && item.attr2 == it.attr2 && item.attr3 == it.attr3
        }?.let { data ->
            items.remove(data)
            _cart.postValue(items.map { (item, quantity) ->
                CartItem(
                    item.itemId,
                    item.attr1,
                    item.attr2,
                    item.attr3,
                    item.description,
                    item.unit,
                    item.price,
                    quantity
                )
            })
        }
    }
}
