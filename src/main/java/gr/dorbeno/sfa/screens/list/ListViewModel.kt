/*
 * Runs a configurable list screen. A ListCommand read from the launching Intent decides its
 * parameters, actions and event handlers. User actions become repository calls in viewModelScope
 * or ScreenCommand values posted on command for the screen to carry out; these cover starting a
 * use period, related-document upload, download and view, saving and sending rows, deletion, print
 * and export, fast-document policy and document cancellation. Most coroutine methods bracket their
 * work with setLoading(true) and setLoading(false) and send failures to reportError or
 * showWarning. initialize must run before anything reads listCommand, and the cancellation
 * receiver is registered at construction and unregistered in onCleared.
 */
package gr.dorbeno.sfa.screens.list

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.appcommands.ListCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.ListRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.transform.TransformDocumentModule
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.CameraUpload
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.ConfirmDelete
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.ExitScreen
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.OpenRelatedDocument
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.Refresh
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.SelectFile
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.ShowCancellationJustification
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand.ShowFileInputDialog
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionManager
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.service.ServiceInteractions
import gr.dorbeno.sfa.service.ServiceType
import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationState
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.commands.getBool
import gr.dorbeno.sfa.ui.commands.getList
import gr.dorbeno.sfa.ui.commands.getString
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.store.StoreItem
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * svc both starts the document cancellation service and delivers its progress broadcasts.
 * dispatchers defaults to AppDispatchers and is passed straight to the base class.
 */
class ListViewModel(
    application: Application,
    repo: ListRepository,
    private val svc: ServiceInteractions,
    dispatchers: IDispatchers = AppDispatchers
) : BasePrintViewModel<ListRepository>(application, repo, dispatchers) {
    /**
     * These are the Intent and Bundle keys read by initialize. PARAM_CONTEXT_ROW carries a HashMap
     * that is copied into contextRow.
     */
    companion object {
        const val PARAM_LIST_COMMAND = "PARAM_LIST_COMMAND"
        const val PARAM_CONTEXT_ROW = "PARAM_CONTEXT_ROW"
        const val PARAM_LIST_COMMAND_TAG = "PARAM_LIST_COMMAND_TAG"
    }
    /**
     * This is assigned only in initialize. Reading it earlier throws
     * UninitializedPropertyAccessException, which is why newRemoteMessage checks isInitialized
     * first.
     */
    lateinit var listCommand: ListCommand
    /**
     * selectedFile reads this when isPhoto is true, so the caller must assign it before that call.
     */
    lateinit var selectedImg: Uri
    /**
     * Set in initialize. It is true when any action command starts with "save", ignoring case; for
     * example "saveData" or "SAVE" both count.
     */
    private var hasSave = false
    /**
     * A value of 0 means no selection job. A positive id is looked up in ItemSelectionManager by
     * isPicking.
     */
    private var selectionJobId = 0
    internal var currentModule: TransformDocumentModule? = null
    /**
     * This is true only for lists that have a save action and have edits not yet saved.
     * saveChanges resets changed after a successful save.
     */
    val hasChanges get() = hasSave && changed
    internal var changed = false
    /**
     * Returns true while the selection job with this id still exists, or whenever PickingManager
     * reports picking, whatever the job id.
     */
    fun isPicking() =
            (selectionJobId > 0 && ItemSelectionManager.getInstance().getJob(selectionJobId) != null)
                    || PickingManager.getInstance().isPicking()

    /**
     * Marks unsaved edits. Only a successful saveChanges clears the mark again.
     */
    fun storeDataChanged() {
        changed = true
    }

    /**
     * The Intent fills listCommand, the selection job id, contextRow and hasSave. The Bundle, read
     * afterwards, restores only cacheTag, and it writes into listCommand, so it relies on the
     * intent step having set that first.
     */
    fun initialize(intent: Intent?, bundle: Bundle?) {
        intent?.let {
            // The Intent must carry PARAM_LIST_COMMAND; if the extra is missing, the !! throws
            // here.
            listCommand = it.getParcelableExtra(PARAM_LIST_COMMAND)!!
            selectionJobId = it.getIntExtra("PARAM_SELECTION_JOB_ID", 0)
            (it.getSerializableExtra(PARAM_CONTEXT_ROW) as? HashMap<String, Any?>)?.also { map ->
                contextRow.put(map)
            }
            // If the actions list is null, hasSave falls back to false.
            hasSave = listCommand.actions?.any { action ->
                action.command?.startsWith("save", true) == true
            } ?: false
        }
        bundle?.also {
            listCommand.cacheTag = it.getString(PARAM_LIST_COMMAND_TAG, null)
        }
    }

    /**
     * For every remote message, Refresh is posted only when a refreshOnReceiveNotification
     * parameter (name matched ignoring case) resolves to true. title and body are not used.
     */
    override fun newRemoteMessage(title: String, body: String?) {
        if (!this::listCommand.isInitialized) return
        listCommand.commandParams.firstOrNull { param ->
            param.name.equals("refreshOnReceiveNotification", true)
        }?.also {
            if (it.getResolvedValue().isTrue()) {
                command.postValue(Refresh)
            }
        }
    }

    /**
     * Builds a batch of SQL statements that reset and seed the usage balance tables for the
     * current warehouse, runs them, then calls repo.startUse and exits with result code 1. The
     * order matters: deletes first, then the customer copy, then the item seed, then the copies
     * for each user warehouse, then the item overrides.
     */
    fun acceptLoad(changedItems: List<StoreItem>) {
        setLoading(true)
        viewModelScope.launch {
            try {
                // The warehouse id comes from the warehouseId parameter. If it is missing, a
                // MessageThrowable is thrown; the catch below reports it and the finally block
                // ends loading.
                val warehouse = listCommand.commandParams.firstOrNull { param ->
                    param.name.equals("warehouseId", true)
                }?.getResolvedValue() ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί η αποθήκη σας")
                // Collects every WarehouseId that ConfigUserWarehouses links to a user row, each
                // turned into a String.
                val userWarehouses = repo.loadQuery("SELECT WarehouseId FROM ConfigUserWarehouses w  INNER JOIN user u on w.UserId = u.ID").getOrThrow(
                        getString("Πρόβλημα κατά την φόρτωση των αποθηκών χρήσης")
                ).map { it["WarehouseId"].toString() }
                // Both usage tables are emptied first so the inserts below start from empty
                // tables.
                val preDelete = "DELETE FROM UseItemBalance"
                val preCustomerDelete = "DELETE FROM UseCustomerBalance"
                // Copies each CustomerBalances row into UseCustomerBalance with the current
                // timestamp. PreviousBalance and Balance both take the source Balance.
                val preQuery = "INSERT INTO UseCustomerBalance (AC, DocumentId, DocumentDate, CustomerId, PreviousBalance, Debit, Credit, Balance, UnsetRecBill," +
                        "UnsetRecBillThird) SELECT 0, '00000000-0000-0000-0000-000000000000', strFTime('%Y-%m-%dT%H:%M:%S', datetime('now')), CustomerId, Balance, Debit, Credit, Balance, UnsetRecBill, UnsetRecBillThird FROM CustomerBalances"
                // This is a template: {{QUERY}} is replaced by a subquery that must yield the
                // columns WarehouseId, ItemCompanyId and Load. Load goes into InitialLoad with
                // null turned into 0, and every quantity and value column starts at 0.
                val baseQuery = "INSERT INTO UseItemBalance (DocumentId, WarehouseId, ItemCompanyId, DocumentLineId, Quantity, Value, ReturnQuantity, ReturnValue,InitialLoad,CreateDate) SELECT " +
                        "'00000000-0000-0000-0000-000000000000', WarehouseId , ItemCompanyId, '00000000-0000-0000-0000-000000000000', 0, 0 ,0 , 0 , coalesce(Load,0) , 0 " +
                        "FROM ({{QUERY}})"
                val queries = mutableListOf<String>()
                queries.add(preDelete)
                queries.add(preCustomerDelete)
                queries.add(preQuery)
                // Yields one row per active item whose ItemNature is not 2 and whose company is
                // either the system company or the warehouse's company. Load is the item's balance
                // in the warehouse, clamped at zero: a balance of -3 gives 0, a missing balance
                // gives 0, and 5 gives 5.
                queries.add(baseQuery.replace("{{QUERY}}", "SELECT '$warehouse' WarehouseId, i.CompanyItemId ItemCompanyId , MAX(coalesce(ib.Balance,0),0) as Load  " +
                        "  FROM Items i  " +
                        "  LEFT JOIN  ItemBalances ib ON i.CompanyItemId = ib.ItemCompanyId AND ib.WarehouseId = '$warehouse'  " +
                        "  LEFT JOIN Companies sys on sys.IsSystem = 1  " +
                        "  LEFT JOIN Warehouses wh on wh.WarehouseId = '$warehouse'  " +
                        "  WHERE (i.CompanyId = sys.CompanyId OR i.CompanyId = wh.CompanyId) AND i.active = 1 AND i.ItemNature <> 2 " ))
                // For each user warehouse, this copies the item ids just seeded for the main
                // warehouse, with Load 0. It reads UseItemBalance, so it must stay after the
                // previous insert.
                userWarehouses.forEach {
                    queries.add(baseQuery.replace("{{QUERY}}", "SELECT '$it' WarehouseId, ItemCompanyId, 0 as Load FROM UseItemBalance " +
                            "WHERE WarehouseId = '$warehouse' "))
                }
                // Edited items override InitialLoad for the main warehouse. An item without
                // ItemCompanyId aborts the whole batch before any statement runs, because queries
                // are executed only after the list is built.
                changedItems.forEach {
                    val value = it.data.getFloat("Load")
                    val companyItemId = it.data.getString("ItemCompanyId") ?: throw MessageThrowable("Πρόβλημα στη φόρτωση προϊόντος κατά την έναρξη χρήσης")
                    queries.add("UPDATE UseItemBalance SET InitialLoad = $value WHERE WarehouseId = '$warehouse' AND ItemCompanyId = '$companyItemId' ")
                }
                LogCat.log { queries.joinToString("\n") }
                // Every statement goes through a single executeQueries call. On failure getOrThrow
                // throws, so startUse, the success message and the exit are skipped.
                repo.executeQueries(queries).getOrThrow(getString("Πρόβλημα κατά την έναρξη της χρήσης"))
                repo.startUse()
                showMessage(getString("Η χρήση ξεκίνησε επιτυχώς"))
                command.postValue(ExitScreen(1))
            } catch (err: Throwable) {
                reportError(err)
            } finally {
                setLoading(false)
            }
        }

    }

    /**
     * Closes the screen with RESULT_CANCELED and changes no data.
     */
    fun rejectLoad() {
        command.postValue(ExitScreen(Activity.RESULT_CANCELED))
    }

    /**
     * Holds the tag choices for related-document uploads, exposed read-only as tags.
     */
    private val _relDocsTags = MutableLiveData<List<Pair<String, String>>>()
    val tags: LiveData<List<Pair<String, String>>> = _relDocsTags
    /**
     * A fixed first entry, whose second value is empty, is put ahead of the repository tags. Two
     * repository tags therefore give three entries, and none give one.
     */
    fun getRelDocsTags() {
        viewModelScope.launch {
            val result = listOf(Pair(getString("Καμία επιλογή"), ""))
            val tags = repo.getTags()
            _relDocsTags.postValue(result + tags)
        }
    }


    /**
     * Returns true only when the collectionScreen parameter has a defaultValue of exactly "1" and
     * repo.zeroQtyCollection returns true. The repository is queried even when the parameter is
     * absent.
     */
    fun showDefaultQuantityIcon(): Boolean {
        val hasItemsToFetch = repo.zeroQtyCollection()
        val selectionScreen = listCommand.commandParams.firstOrNull { it.name == "collectionScreen" }
        return selectionScreen?.defaultValue == "1" && hasItemsToFetch
    }

    /**
     * Filled in initialize from PARAM_CONTEXT_ROW. print and export resolve their actions against
     * it.
     */
    val contextRow = CursorRow()
    /**
     * Looks up the onSelection handler, matching the name ignoring case. Only commands of the form
     * "action:NAME" resolve, to the action named NAME ignoring case; for example "action:Open"
     * finds action "open". Anything else returns null.
     */
    fun getOnSelectAction(): ContextAction? {
        val handler = listCommand.eventHandlers.firstOrNull { eventHandler ->
            eventHandler.eventName.equals("onSelection", true)
        } ?: return null
        if (!handler.command.startsWith("action:", true)) return null
        return listCommand.actions.firstOrNull { action ->
            action.actionName.equals(handler.command.replace("action:", ""), true)
        }
    }
    /**
     * Scales the image so its shorter side equals newSize while keeping the aspect ratio, but only
     * when both sides exceed newSize. For example, newSize 800 and 4000x3000 give 1066x800, with
     * integer division dropping the fraction. A square image takes the width branch.
     */
    private fun receiveResizedImageDims(newSize: Int, w: Int, h: Int): Array<Int> {
        return if (w > newSize && h > newSize) {
            if (w.coerceAtMost(h) == w) {
                //Width is the shorter side
                arrayOf(newSize, h * newSize / w)
            } else {
                //Height is the shorter side
                arrayOf(w * newSize / h, newSize)
            }
        } else {
            arrayOf(w, h)
        }
    }

    /**
     * These are set by uploadFile or cameraUpload and read with !! in uploadRelatedDocument. An
     * upload without either call first throws there, and the error is reported.
     */
    private var relatedDocumentEntityId: String? = null
    private var relatedDocumentEntityName: String? = null

    /**
     * Asks the screen to pick a file and remembers which entity the upload will belong to.
     */
    fun uploadFile(id: String, entity :String) {
        command.postValue(SelectFile)
        relatedDocumentEntityId = id
        relatedDocumentEntityName = entity
    }

    /**
     * Names the capture file after the current date and time, with spaces and colons turned into
     * dashes and ".jpg" added, inside the app cache dir. CameraUpload hands that File to the
     * screen.
     */
    fun cameraUpload(id: String, entity :String) {
        val cameraCacheDir = app.cacheDir
        val date = DateTimeUtils.dateStr(Calendar.getInstance()).replace(" ", "-") .replace(":", "-") + ".jpg"
        val imageUri = File(cameraCacheDir, date)
        command.postValue(CameraUpload(imageUri))
        relatedDocumentEntityId = id
        relatedDocumentEntityName = entity
    }

    /**
     * The suffix check is case-sensitive, so "photo.JPG" is not treated as an image. A null file
     * returns false.
     */
    private fun isImage(file: File?): Boolean {
        val extensions = arrayOf("jpg", "png", "gif", "jpeg", "webp")
        for (extension in extensions) {
            if (file != null && file.name.endsWith(extension)) { return true }
        }
        return false
    }

    /**
     * Takes the photo Uri or the picked Uri and works out a display name. Images are resized and
     * replaced by a new Uri, and the result goes to ShowFileInputDialog so the user can name and
     * describe it.
     */
    fun selectedFile(uri: Uri?, isPhoto: Boolean) {
        var toSend = if (isPhoto) selectedImg else uri
        if (toSend == null) {
            reportError("Σφάλμα κατά την επιλογή αρχείου")
            return
        }
        val file = repo.documentFileFromUri(app, toSend).getOrNull()
        try {
            // Uses the name the repository reports and falls back to the last segment of the Uri
            // path when that name is null or empty.
            var fileName = if (file?.name.isNullOrEmpty()) File(toSend.path).name else file?.name
            // The non-short-circuit `or` still runs isImage for photos. Photos always take the
            // resize path, whatever their extension.
            if (isImage(File(toSend.path)) or isPhoto) {
                val settings = SFAApplication.settings
                val userMinSize = settings.minSizeRDImage
                val bitmap = getBitmapFromUri(toSend)
                // A setting of 0 makes newSize equal the bitmap width, so the size test fails and
                // the original size is kept. The image is still written out through
                // getResizedBitmapUri.
                val dims = if (userMinSize == 0) {
                    receiveResizedImageDims(bitmap.width, bitmap.width, bitmap.height)
                } else {
                    receiveResizedImageDims(userMinSize, bitmap.width, bitmap.height)
                }
                val newWidth = dims[0]
                val newHeight = dims[1]
                toSend = getResizedBitmapUri(toSend, newWidth, newHeight, fileName!!)
                LogCat.log { "Image resized from ${bitmap.width}x${bitmap.height} to ${dims[0]}x${dims[1]}" }
            }
            command.postValue(ShowFileInputDialog(fileName!!, toSend))
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    /**
     * Sends the file to the entity remembered by uploadFile or cameraUpload. The local photo named
     * oldName is deleted only after the send succeeds.
     */
    fun uploadRelatedDocument(
            oldName: String,
            newName: String,
            description: String,
            uri: Uri,
            tagId: String = ""
    ) {
        viewModelScope.launch {
            try {
                setLoading(true)
                repo.sendRelatedDocumentToServer(relatedDocumentEntityName!!, uri, newName, description, relatedDocumentEntityId!!, tagId).getOrThrow
                showToast(getString("Το αρχείο στάλθηκε επιτυχώς"))
                repo.deletePhotoTaken(oldName)
            } catch (e: Throwable) {
                reportError(e.message)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The fetch must succeed before the download starts, because getOrThrow throws and skips the
     * rest. The toast shows the downloaded file name.
     */
    fun downloadFile(fileId: String) {
        setLoading(true)
        viewModelScope.launch {
            try {
                repo.fetchRelatedDocument(fileId).getOrThrow
                val downloadedFileName = repo.downloadRelatedDocument(fileId).getOrThrow
                showToast(getString("Η λήψη του %s ολοκληρώθηκε", downloadedFileName))
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Turns the repository result into the new Uri. A failure or a null value throws, and
     * selectedFile catches it.
     */
    private fun getResizedBitmapUri(
            uri: Uri,
            newWidth: Int,
            newHeight: Int,
            fileName: String
    ): Uri {
        return repo.getResizedBmpUri(uri, newWidth, newHeight, fileName).getOrThrow!!
    }

    /**
     * A failure or a null bitmap throws here, and selectedFile reports it.
     */
    private fun getBitmapFromUri(uri: Uri): Bitmap {
        return repo.getBitmap(uri).getOrThrow!!
    }

    /**
     * Fetches the document first and then asks for a viewable Uri. OpenRelatedDocument lets the
     * screen open it.
     */
    fun viewFile(fileId: String) {
        viewModelScope.launch {
            try {
                setLoading(true)
                repo.fetchRelatedDocument(fileId).getOrThrow
                val fileUri = repo.viewRelatedDocument(fileId).getOrThrow!!
                command.postValue(OpenRelatedDocument(fileUri))
            } catch (err: Throwable) {
                reportError(err)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * A fetch that returns an error is reported, while a successful one triggers Refresh.
     * Exceptions thrown during the fetch are only printed, not shown to the user.
     */
    fun reloadDocuments(id: String) {
        viewModelScope.launch {
            try {
                setLoading(true)
                repo.fetchRelatedDocuments(id).let { fetch ->
                    if (!fetch.hasError) {
                        command.postValue(Refresh)
                    } else {
                        reportError(fetch.error)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Loading is switched on here but not switched off. Nothing in this method clears it.
     */
    fun startTransform(action: ContextAction, adapter: CustomViewAdapter) {
        setLoading(true)
        viewModelScope.launch {
            startTransformJob(action, adapter)
        }
    }

    /**
     * Stops the current transform module from listening, if a module is set.
     */
    fun progressCancelled() {
        currentModule?.stopListening()
    }

    /**
     * The first parameter is the scanned code; if it is missing or blank, a warning is shown and
     * loading never starts. foundId starts at -2. It and the adapter's store are wrapped in Ref
     * holders so the job can read and replace them.
     */
    fun addInventoryItem(adapter: CustomViewAdapter, action: ContextAction, params: Array<String>) {
        val inventoryItemCode = params.firstOrNull()
        if (inventoryItemCode.isNullOrBlank()) {
            showWarning("Παρακαλώ σκανάρετε ένα barcode")
        } else {
            setLoading(true)
            val foundId = Ref.IntRef().apply { element = -2 }
            val store = Ref.ObjectRef<Store>().apply { element = adapter.store }
            viewModelScope.launch {
                addInventoryItemJob(adapter, inventoryItemCode, action, foundId, store)
            }
        }
    }

    /**
     * The work runs in a coroutine because saveChanges suspends. Any failure is reported and
     * loading ends in every case.
     */
    fun saveData(adapter: CustomViewAdapter) {
        setLoading(true)
        viewModelScope.launch {
            try {
                saveChanges(adapter)
                showWarning("Αποθηκεύτηκε!")
            } catch (err: Throwable) {
                reportError(err)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Saves first so the table holds the adapter's current rows, then sends that table. A missing
     * sendKey becomes "". Clearing and closing happen only after a successful send.
     */
    fun sendData(action: ContextAction, adapter: CustomViewAdapter) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val closeOnSuccess = action.params.getBool("closeOnSuccess")
                val clearOnSuccess = action.params.getBool("clearOnSuccess")
                val sendKey = action.params.getString("sendKey") ?: ""
                val listHeader = action.params.getList("listHeader")
                saveChanges(adapter)
                val tableName = listCommand.entity?.queryInfo?.table?.name
                        ?: throw MessageThrowable("Το όνομα του πίνακα αποστολής δεν βρέθηκε")
                repo.sendList(tableName, listHeader, sendKey).getOrThrow
                if (clearOnSuccess)
                    repo.clearTable(tableName)
                if (closeOnSuccess)
                    command.postValue(ExitScreen(1))
            } catch (err: Throwable) {
                reportError(err)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The action is resolved against contextRow. action=print is added only when no parameter
     * named action exists (matched ignoring case), so an explicit action value wins.
     */
    fun print(action: ContextAction) {
        viewModelScope.launch {
            try {
                val printAction = resolveAction(action, contextRow)
                if (printAction.params.firstOrNull { param -> "action".equals(param.name, true) } == null)
                    printAction.params.add(PassedParamForCommand("action", "print"))
                output(printAction, "")
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    /**
     * Works the same way as print, but the default action value is preview.
     */
    fun export(action: ContextAction) {
        viewModelScope.launch {
            try {
                val printAction = resolveAction(action, contextRow)
                if (printAction.params.firstOrNull { param -> "action".equals(param.name, true) } == null)
                    printAction.params.add(PassedParamForCommand("action", "preview"))
                output(printAction, "")
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    /**
     * Collects the data map of every adapter row, calling yield between rows so the coroutine can
     * be cancelled and other work can run. changed is reset only after saveListData succeeds.
     */
    internal suspend fun saveChanges(adapter: CustomViewAdapter) {
        val entity = listCommand.entity
                ?: throw MessageThrowable("Η οντότητα αποθήκευσης δεν έχει οριστεί")
        val saveInfo = listCommand.saveToDBInfo
        val clearFilter = saveInfo?.clearFilter
        val allData = mutableListOf<Map<String, Any?>>()
        for (position in 0 until adapter.itemCount) {
            yield()
            adapter.getDataAtPosition(position).data.also { row ->
                allData.add(row)
            }

        }
        // The clear filter maps as follows: null gives null, "*" gives an empty list, and "a,b"
        // gives ["a","b"]. Parts are not trimmed, so "a, b" gives ["a"," b"].
        val clearFilterCast = if (clearFilter == null) null
        else if (clearFilter == "*") emptyList()
        else clearFilter.split(',')
        repo.saveListData(entity, allData, clearFilterCast).getOrThrow
        changed = false
        showWarning("Αποθηκεύτηκε!")
    }

    /**
     * Checks the delete synchronously. It resolves the action against the row, requires
     * deleteTable and deleteId parameters, and evaluates the action's exception expression on the
     * row. Any non-null message blocks the delete; otherwise ConfirmDelete asks the screen to
     * confirm. Every failure becomes a warning.
     */
    fun deleteDocument(orgAction: ContextAction, data: CursorRow) {
        try {
            var errorMessage: String?
            val action = resolveAction(orgAction, data)
            val table = action.params.firstOrNull { it.name.equals("deleteTable", true) }?.value
                    ?: throw MessageThrowable("Δεν βρέθηκε ο πίνακας διαγραφής")
            val id = action.params.firstOrNull { it.name.equals("deleteId", true) }?.value
                    ?: throw MessageThrowable("Δεν βρέθηκε ο κωδικός διαγραφής")
            action.exception?.also { eval ->
                errorMessage = eval.evaluate(data)
                if (errorMessage != null)
                    throw MessageThrowable(errorMessage!!)
            }
            command.postValue(ConfirmDelete(table, id))
        } catch (e: Throwable) {
            showWarning(e.message)
        }
    }

    /**
     * Exactly one deleted row counts as success. A count of 0 or 2 raises a MessageThrowable that
     * is shown as a warning. Refresh is posted from finally, so the list reloads whatever the
     * outcome.
     */
    fun confirmedDeleteDocument(table: String, id: String) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val deleteResult = repo.deleteDocument(table, id).getOrThrow
                if (deleteResult.toInt() != 1)
                    throw MessageThrowable("Δεν διαγράφηκαν εγγραφές")
            } catch (e: MessageThrowable) {
                showWarning(e.message)
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                command.postValue(Refresh)
                setLoading(false)
            }
        }
    }

    /**
     * Runs only when the row's fastDoc value is true; a null row also stops at this check with a
     * warning. The six fields are then checked in order, and the first missing one is reported by
     * name.
     */
    fun setFastComPolicy(data: CursorRow?) {
        if (!data?.getString("fastDoc").isTrue()) {
            showWarning("Η διαδικασία μπορεί να εκτελεστεί μόνο σε fast documents")
            return
        }
        setLoading(true)
        viewModelScope.launch {
            try {
                val iaKey = data?.getString("IAKey")
                        ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "IAKey")
                val itemId = data.getString("ItemId")
                        ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "ItemId")
                val companyId = data.getString("CompanyId")
                        ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "CompanyId")
                val customerId = data.getString("CurrentCustomerId")
                        ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "CurrentCustomerId")
                val documentTypeId = data.getString("DocumentTypeId")
                        ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "DocumentTypeId")
                val warehouseId = data.getString("WarehouseId")
                        ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "WarehouseId")
                command.postValue(ListScreenCommand.ShowFastComPolicySelect(iaKey, itemId, companyId, customerId, documentTypeId, warehouseId))
            } catch (err: Throwable) {
                reportError(err)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Writes the chosen rule and discount ids into the source row of the store item under key. An
     * unknown key returns silently, and an item with no source row is skipped by the safe calls.
     */
    fun updateFastPolicy(store: Store?, key: String?, drulID: String?, dscnID: String?) {
        if (key == null || drulID == null || dscnID == null || store == null) {
            showWarning("Υπήρξε πρόβλημα κατά την λήψη των δεδομένων της διαδικασίας")
            return
        }
        try {
            val storeItem = store.getItem(key) ?: return
            storeItem.data.getSourceRow()?.put("ApplyDrulId", drulID)
            storeItem.data.getSourceRow()?.put("ApplyDscnId", dscnID)
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    /**
     * The receiver is created on first use. The same instance is passed to both register and
     * unregister, so the unregister call targets the receiver that was registered.
     */
    private val cancellationReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let { newCancellationMessage(it) }
            }
        }
    }
    private fun updateReceivers(bind: Boolean = true) {
        if (bind) {
            svc.registerForUpdates(ServiceType.DocumentCancellation, cancellationReceiver)
        } else {
            svc.unregisterForUpdates(ServiceType.DocumentCancellation, cancellationReceiver)
        }
    }

    /**
     * Registers for cancellation updates as soon as the view model is constructed.
     */
    init {
        updateReceivers()
    }

    /**
     * A non-null result from the exception expression stops the cancel with an error. Cancellation
     * is allowed only when RecordStatus is 2, 6 or 7 and Status is 1. For example, RecordStatus
     * "6" with Status "1" passes with the flag false, while a missing RecordStatus becomes -1 and
     * is refused.
     */
    fun cancelDocument(action: ContextAction, data: CursorRow) {
        action.exception?.also {
            val error = action.exception?.evaluate(data)
            if (error != null) {
                reportError(error)
                return
            }
        }
        val documentId = data.getString("DocumentId") ?: return
        // The code falls back from DocumentCode to RefDocumentCode, and then to an empty string.
        val docCode: String = data.getString("DocumentCode") ?: data.getString("RefDocumentCode") ?: ""
        val details = getString("Ακυρωτική: %s - %s", docCode, Date().toString("dd/MM/yy"))
        val status = data.getString("RecordStatus")?.toIntOrNull() ?: -1
        val cancelStatus = data.getString("Status")?.toIntOrNull() ?: 0
        if (!status.withIn(arrayOf(2, 6, 7)) || cancelStatus != 1) {
            showWarning("Δεν επιτρέπεται η ακύρωση του παραστατικού")
            return
        }
        command.postValue(ShowCancellationJustification(details, documentId, status == 2, data.getBool("RequiredCancellationJustification")))
    }

    /**
     * A blank or null reason is refused. Otherwise the cancellation service starts, and its
     * progress comes back through cancellationReceiver into newCancellationMessage.
     */
    fun cancelDocument(docId: String, reason: String?) {
        if (reason.isNullOrBlank()) {
            showWarning("Υπήρξε πρόβλημα κατά την καταχώρηση του λόγου ακύρωσης")
            return
        }
        svc.start(ServiceType.DocumentCancellation, docId, reason)
    }

    /**
     * Turns a cancellation broadcast into screen commands, and a message that cannot be read is
     * ignored. Success clears the progress and posts Refresh together in one MultiCommand. Failure
     * or no connection only clears the progress. Any other state shows its description and
     * progress, and warnings appear only while the screen is resumed.
     */
    internal fun newCancellationMessage(intent: Intent) {
        val message = svc.interpretMessage<DocumentCancellationState>(ServiceType.DocumentCancellation, intent)
        LogCat.log { "Document cancellation state: $message" }
        if (message != null) {
            val commandList = mutableListOf<ScreenCommand>()
            val toastMessage = getString(message.description)
            when (message) {
                is DocumentCancellationState.Finished.Successfully -> {
                    commandList.add(ScreenCommand.ShowProgress("", null))
                    commandList.add(Refresh)
                    command.postValue(ScreenCommand.MultiCommand(commandList))
                    if (resumed)
                        showWarning(toastMessage)
                }
                is DocumentCancellationState.Finished.Failed,
                is DocumentCancellationState.NoConnection -> {
                    command.postValue(ScreenCommand.ShowProgress("", null))
                    if (resumed)
                        showWarning(toastMessage)
                }
                else -> {
                    command.postValue(ScreenCommand.ShowProgress(message.description, message.progress))
                }
            }
        }

    }

    /**
     * Deletes the local related documents, disposes the repository and unregisters the
     * cancellation receiver, in that order.
     */
    override fun onCleared() {
        super.onCleared()
        repo.deleteRelatedDocuments()
        repo.dispose()
        updateReceivers(false)
    }
}
