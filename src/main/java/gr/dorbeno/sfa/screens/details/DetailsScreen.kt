/*
 * Shows one entity's details as a tabbed ViewPager of fragments, and offers the entity's actions
 * as FAB buttons, footer toolbar items and options menu entries. The view model reports the loaded
 * entity with an EntityLoaded screen command. onLoadEntity then builds the DetailTabsAdapter once
 * and rebuilds the action buttons on every load. Clicked actions go to executeMenuAction, which
 * picks a branch by the action's command string and calls the view model, EntitiesHandler or
 * CommandExecutor. The view model answers with screen commands that executeCommand turns into
 * dialogs, intents or adapter updates. Dialog answers come back through dialogFinished by dialog
 * id, and picking and attachment results arrive in onActivityResult; gatherData builds the row
 * that most actions receive.
 */
package gr.dorbeno.sfa.screens.details

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.documents.dialog.DocumentCancellationDialog
import gr.dorbeno.sfa.activities.pdfsignature.PdfSignDialog
import gr.dorbeno.sfa.attachments.AttachmentPermissionHandler
import gr.dorbeno.sfa.attachments.AttachmentsHandler
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.commands.appcommands.ListCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.commands.appcommands.details.informations.DetailsTab
import gr.dorbeno.sfa.commands.appcommands.details.informations.ListTab
import gr.dorbeno.sfa.data.api.entities.RelatedDocument
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.memorycursor.MemoryCursor
import gr.dorbeno.sfa.modules.udf.HeaderUDF
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.base.ScreenCommand.ExecuteAction
import gr.dorbeno.sfa.screens.base.ScreenCommand.HideKeyboard
import gr.dorbeno.sfa.screens.baseprint.VMBasePrintActivity
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.*
import gr.dorbeno.sfa.screens.list.CustomListFragment
import gr.dorbeno.sfa.screens.list.CustomListHandler
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionHandler
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.ui.detailsview.initialization.ScreenFieldsHolder
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions
import gr.dorbeno.sfa.ui.dialog.GenericListDialog
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter
import gr.dorbeno.sfa.ui.loading.LoadingIndicator
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.createFab
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Hands itself to each DetailsViewFragment through the fragment-instantiated callback and serves
 * merged field values through screenFieldsData.
 */
class DetailsScreen : VMBasePrintActivity<DetailsViewModel>(), FragmentReferencableAdapter.FragmentInstantiatedListener, ScreenFieldsHolder, FragmentMediator {

    /**
     * Stays null until the first EntityLoaded command, so every use checks for null and does
     * nothing before the entity has loaded.
     */
    private var adapter: DetailTabsAdapter? = null
    private lateinit var pager: ViewPager
    private lateinit var tabs: TabLayout
    private lateinit var loading: View
    /**
     * Replaced on each ADD_ATTACHMENT action; permission and activity results go to the latest
     * instance, or to null if no attachment was started.
     */
    private var attachmentHandler: AttachmentsHandler? = null
    private var itemSelectionHandler: ItemSelectionHandler? = null
    /**
     * Cancelled in onDestroy, so the coroutine that dialogFinished launches for a signed PDF stops
     * with the activity.
     */
    private val uiScope = MainScope()

    private lateinit var footerView: Toolbar
    private lateinit var fabMenu: FloatingActionMenu

    override val vmClass: Class<DetailsViewModel> = DetailsViewModel::class.java

    override val layoutId: Int = R.layout.activity_screen_details

    override fun setUpBindings(state: Bundle?) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        loading = findViewById(R.id.loading)
        fabMenu = findViewById(R.id.fab_menu)
        fabMenu.setClosedOnTouchOutside(true)
        footerView = findViewById(R.id.footer_toolbar)
        pager = findViewById(R.id.details_screen_pager)
        tabs = findViewById(R.id.details_screen_tabs)
        // Shared by pickItemsThroughAction, which creates the selection job and target, and
        // onActivityResult, which matches the job id and reads the target.
        itemSelectionHandler = ItemSelectionHandler()
    }

    override fun initializeView(state: Bundle?) {
        val menuIconColor = getAttrColor(R.attr.colorOnSecondary)
        DrawableCompat.setTint(fabMenu.menuIconView.drawable, menuIconColor)
        // Keeps up to five pages on each side of the current one attached instead of destroying
        // them while the user swipes between tabs.
        pager.offscreenPageLimit = 5
        // Both stay hidden until createMenuItems finds an action of type "footer" or "fab".
        footerView.visibility = View.GONE
        fabMenu.visibility = View.GONE
    }

    override fun setUpListeners() {
        // Only FABs already in the menu and tagged with a ContextAction get a listener here;
        // buttons that createMenuItems adds later set their own click listener.
        fabMenu.children.filterIsInstance<FloatingActionButton>()
            .forEach { fab ->
                val action: ContextAction? = fab.tag as? ContextAction
                action?.let {
                    fab.setOnClickListener {
                        executeCommand(ExecuteAction(action, vm.dataManager.dataRow))
                    }
                }
            }


       // Hides the keyboard on every tab change, so a keyboard opened for a field on one page does
       // not stay up over the next page.
       pager.addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                executeCommand(HideKeyboard)
            }
        })
    }

    override fun setUpObservers(viewModel: DetailsViewModel) {
        // A value of true shows the loading view; false or null hides it.
        viewModel.loading.observe(this) { loading.visibility = if (it == true) View.VISIBLE else View.GONE }
        viewModel.title.observe(this) { title = it }
    }

    /**
     * Returns a new list, so callers cannot change vm.actions through it.
     */
    override fun getCommandActions(): ArrayList<ContextAction> = ArrayList(vm.actions)

    override fun onResume() {
        super.onResume()
        vm.onActivityResume()
    }

    override fun onDestroy() {
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Screen actions are added before the static menu. The loop then replaces every item's
        // title with the getString lookup of that title text.
        inflateScreenActions(vm.actions, menu)
        menuInflater.inflate(R.menu.detailscreen_main, menu)
        //Change the title of the menu items
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.title = getString(item.title.toString())
        }
        // Applies each action's enabled state to the items that were just inflated. onLoadEntity
        // calls invalidateOptionsMenu, which makes this run again after each load.
        updateMenuItems()
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result, whatever its code, also goes to AttachmentPermissionHandler
        // together with the current attachmentHandler.
        AttachmentPermissionHandler(this, attachmentHandler).onRequestPermissionsResult(requestCode, grantResults)
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // GPS coordinates are updated only when the first result is granted; an empty result
            // array (an interrupted request) or a denial shows a toast instead.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) EntitiesHandler.updateGpsCoordinationCommand(application, vm.dataManager)
            else {
                Toast.makeText(
                    applicationContext,
                    getString("Απαραίτητη χρήση τοποθεσίας. Πατήστε για να δώσετε δικαιώματα χρήσης τοποθεσίας"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Sends the permission result to every DetailsViewFragment the adapter can return and skips
     * other fragment types; each fragment gets the sourceId and can tell whether the result is its
     * own.
     */
    override fun gotPermission(code: Int, sourceId: String?, permission: String, received: Boolean) {
        adapter?.let {
            for (i in 0 until it.count) {
                val frag: DetailsViewFragment =
                    it.getFragmentInPosition(i) as? DetailsViewFragment ?: continue
                frag.gotPermission(code, sourceId, permission, received)
            }
        }

    }

    /**
     * Sends the barcode to every DetailsViewFragment, in the same way as gotPermission.
     */
    override fun gotBarcode(sourceId: String, barcode: String) {
        adapter?.let {
            for (i in 0 until it.count) {
                val frag = it.getFragmentInPosition(i) as? DetailsViewFragment
                frag?.gotBarcode(sourceId, barcode)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val selectionHandlerJob = itemSelectionHandler?.job
        // The request code equals the id of the job that pickItemsThroughAction created, so only
        // that picking flow enters this branch.
        if (selectionHandlerJob != null && requestCode == selectionHandlerJob.id) {
            // We are picking items
            if (resultCode == Activity.RESULT_OK) {
                val target: String? = itemSelectionHandler?.target
                if (target != null) {
                    // Finds the ListTab whose id equals the target set from the action's
                    // pickingTarget, and uses its seqNum as the pager position of its fragment.
                    for (tab in vm.detailsCommand.allTabs) {
                        if (tab.id == target
                            && tab is ListTab
                        ) {
                            val listFragment: CustomListFragment? = adapter?.getItem(tab.seqNum) as? CustomListFragment
                            if (listFragment != null) {
                                val listHandler: CustomListHandler = listFragment.listHandler
                                val adapter: CustomViewAdapter = listHandler.adapter
                                // Picked items are added only when the list is backed by a
                                // MemoryCursor; for other cursors nothing is inserted, but picking
                                // is still ended below.
                                if (adapter.currentCursor is MemoryCursor) {
                                    val store: Store = adapter.store
                                    val keyColumn: String = store.key
                                    // PERFORM SELECTION
                                    val resultItems = selectionHandlerJob.getResultItems()
                                    for (item in resultItems) {
                                        val writableItem = item!!
                                            .writableDataCopy
                                        // Each copied item gets a fresh random UUID in the store's
                                        // key column, so picking the same item twice gives two
                                        // rows with different keys.
                                        val newKey = UUID.randomUUID().toString()
                                        writableItem.put(keyColumn, newKey)
                                        store.addItem(writableItem)
                                        (adapter.currentCursor as MemoryCursor).insertOrUpdateRow(writableItem)
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            }
            // Runs for every result code once the job id matches, cancelled picks included, so it
            // always pairs with startPicking in pickItemsThroughAction.
            PickingManager.getInstance().donePicking()
        }
        // Runs for every request code, including the picking one.
        attachmentHandler?.onActivityResult(requestCode, resultCode, data)
        // Returning from the app settings screen opened by the PERMISSION_DIALOG_ID dialog only
        // shows a toast; the GPS update is not started again automatically.
        if (requestCode == SETTINGS_SCREEN_CODE) Toast.makeText(
            applicationContext,
            getString("Παρακαλώ δοκιμάστε ξανά"), Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Builds the adapter only on the first load. Every load rebuilds the FAB and footer items from
     * freshly gathered data and invalidates the options menu, so enabled states are recomputed.
     */
    private fun onLoadEntity(data: CursorRow) : Boolean {
        if (adapter == null) {
            adapter = createAdapter(data)
        }
        createMenuItems(gatherData())
        invalidateOptionsMenu()
        return true
    }

    /**
     * The back key goes through the unsaved-changes check before the activity closes.
     */
    override fun onBackPressed() {
        displayExitMessage(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up button goes through the same unsaved-changes check as back.
        if (item.itemId == android.R.id.home) {
            displayExitMessage(item)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Suppress("CascadeIf")
    override fun executeMenuAction(itemID: Int, data: CursorRow?, vararg params: String): Boolean {
        // While loading, the action is swallowed: the method returns true, so the caller treats it
        // as handled.
        if (vm.loading.value == true) {
            // Disable actions during loading
            return true
        }
        // The base activity gets the first chance at every item id.
        if (super.executeMenuAction(itemID, data, *params)) {
            return true
        }
        // Searches top-level actions and their non-null sub-actions; union drops duplicates, and
        // the first action with a matching id wins.
        val actionsAndSubActions = vm.actions.union(vm.actions.flatMap { it.subActions }.filterNotNull())
        val action = actionsAndSubActions.firstOrNull { it.id == itemID }
        if (action != null) {
            // An action that needs a save is blocked only if the screen has a SAVE action and some
            // tab has unsaved changes; without a SAVE action it runs anyway.
            if (action.requiredSave) {
                val saveAction = actionsAndSubActions.firstOrNull { it.command == "SAVE" }
                if (saveAction != null && hasChanges()) {
                    showSnackBar("Η διαδικασία δε μπορεί να προχωρήσει ενώ υπάρχουν μη αποθηκευμένες αλλαγές")
                    return true
                }
            }
            // Any throwable from a branch is printed and reported, and the method then returns
            // false.
            try {
                when (action.command) {
                    "RELATED_DOCUMENTS" -> {
                        val entityName = action.getParamValue("entity")
                        val id = action.getParamValue("relatedId")
                        vm.getRelatedDocuments(id, entityName, gatherData())
                    }
                    "NAVIGATE" -> {
                        vm.navigate(action, gatherData())
                    }
                    "DOCUMENT_OFFICIAL" -> vm.downloadPdf(action, gatherData())
                    "DOC_CONFIRM" -> {
                        vm.openSelectDocumentSignDialog(action, gatherData())
                    }
                    "SEND" -> {
                        vm.send(action, gatherData())
                    }
                    "EMAIL" -> {
                        vm.sendEmail(action, gatherData())
                    }
                    "SAVE" -> {
                        // Clears focus from the current view before the save reads its values; if
                        // the adapter does not exist yet, the method returns false and nothing is
                        // saved.
                        currentFocus?.clearFocus()
                        val adapter = adapter ?: return false
                        vm.save(action, adapter, getMirrorQueries())
                    }
                    "WEBSITE" -> {
                        vm.openSite(action, gatherData())
                    }
                    "SET_ACTIVITY_STATUS" -> {
                        vm.showStatusSelect(action, gatherData())
                    }
                    "SCAN_BARCODE" -> requestBarcode(action.actionName, true)
                    "DOCUMENT_LOCAL" -> {
                        vm.localDocAction(action, data)
                    }
                    "PHONE" -> {
                        vm.makeCall(action, gatherData())
                    }
                    "TIN_INFO" -> {
                        // The "tin" parameter holds a field key, not the number itself; the number
                        // comes from the adapter. For example, a param value of "x" sends
                        // adapter.getValue("x") to findTinInfo.
                        val input = action.params.firstOrNull { it.name == "tin" }?.value
                        if (input != null) {
                            val tin = adapter?.getValue(input)
                            vm.findTinInfo(tin, action.params)
                        }
                    }
                    "ADD_ATTACHMENT" -> {
                        // Creates a new handler on every click. Later permission and activity
                        // results reach only this instance.
                        attachmentHandler = AttachmentsHandler(this, vm.dataManager, vm.detailsCommand)
                        attachmentHandler!!.selectAttachmentSource()
                    }
                    "FIELDS_VIEW" -> {
                        vm.displayFieldsView(action, gatherData())
                    }
                    "INSIGHTS" -> {
                        vm.showInsights(action, gatherData())
                    }
                    "GPS_UPDATE" -> {
                        // Three paths: if the permission is granted, update at once. If a
                        // rationale should be shown, open a dialog answered under
                        // PERMISSION_DIALOG_ID. Otherwise request the permission and handle the
                        // answer in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(
                                applicationContext,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            EntitiesHandler.updateGpsCoordinationCommand(application, vm.dataManager)
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                GenericDialogExtensions.buildMessage(
                                    PERMISSION_DIALOG_ID,
                                    getString("Θα πρέπει να αποδεχθείτε την άδεια από τις ρυθμίσεις της συσκευής")
                                ).setButtons(getString("OK"), null, getString("Ακύρωση"))
                                    .show(this)
                            } else {
                                requestPermissions(
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    LOCATION_PERMISSION_CODE
                                )
                            }
                        }
                    }
                    "CANCEL" -> {
                        vm.cancelDocument(action, data)
                    }
                    "DELETE" -> {
                        EntitiesHandler.deleteEntity(this, action, vm.detailsCommand, vm.dataManager)
                    }
                    else -> {
                        //Executes the command of each concrete command with calling the executeCommand function of the CommandExecutor class
                        val actionCommand = CommandFactory.createCommand(action.command, action.params)
                        // A list command flagged to start picking enters the picking flow. Any
                        // other command runs with the gathered data merged with the row passed in,
                        // or with an empty row when none is given.
                        if (actionCommand is ListCommand && actionCommand.startPicking) {
                            pickItemsThroughAction(action)
                        } else {
                            val row = gatherData().mergeWith(data ?: CursorRow())
                            CommandExecutor.executeCommand(this, action, row, object : CommandExecutor.ExecutionSequence() {
                                override fun afterExecution(command: AppCommand?) {
                                    // Tabs are refreshed only after a BatchCommand that has no
                                    // final action.
                                    if (command is BatchCommand && command.finalAction == null) {
                                        adapter?.refreshTabs()
                                    }
                                }
                            })
                        }
                    }
                }
                // Returns true whenever a branch was reached, even if that branch did nothing, for
                // example TIN_INFO without a "tin" parameter.
                return true
            } catch (th: Throwable) {
                th.printStackTrace()
                ErrorReporter.reportError(th)
            }
        }
        return false
    }

    override fun executeCommand(command: ScreenCommand): Boolean {
        // The base screen handles shared commands first. Commands no branch below handles return
        // false.
        if (super.executeCommand(command)) {
            return true
        }
        when (command) {
            is SelectDocumentSignType -> {
                // The action travels in the dialog's bundle, so dialogFinished under
                // SIGN_DIALOG_ID can read it back: the positive button calls signPdf with true,
                // the negative button with false.
                val payload = bundleOf(SIGN_DIALOG_ACTION to command.curAction)
                GenericDialogExtensions.buildMessage(SIGN_DIALOG_ID, getString("Παρακαλώ επιλέξτε έναν διαθέσιμο τύπο φόρμας για υπογραφή")).setButtons(
                    getString("Υπογραφή επίσημης φόρμας"),
                    getString("Υπογραφή τοπικής φόρμας")
                ).setData(payload).show(this)
            }
            is ShowPdfSignDialog -> {
                // If the PDF path or the signature side is missing, no dialog opens and the method
                // returns false.
                val pdfPath = command.pdfPath ?: return false
                val leftOrRight = command.leftOrRight ?: return false
                val signPath = command.signPath
                // The bundle holding PDF_SIGN_OFFICIAL and PDF_SIGN_ACTION is read back under
                // "PDF_PAYLOAD" when dialogFinished receives SEND_EMAIL_SIGNED_PDF_ID.
                PdfSignDialog.show(
                    supportFragmentManager,
                    SEND_EMAIL_SIGNED_PDF_ID,
                    pdfPath,
                    leftOrRight,
                    bundleOf(
                        PDF_SIGN_OFFICIAL to command.official,
                        PDF_SIGN_ACTION to command.action
                    ), false,
                    signPath,
                    command.offset
                )
            }
            is EntityLoaded -> {
                onLoadEntity(command.data)
            }
            is OpenPdf -> {
                try {
                    val reportIntent: Intent
                    val title: String
                    // Send mode builds an ACTION_SEND email intent, using an empty address when
                    // the receiver is null; otherwise the URI opens with ACTION_VIEW as a PDF.
                    if (command.send) {
                        title = getString("Αποστολή e-mail")
                        reportIntent = Intent(Intent.ACTION_SEND)
                        reportIntent.type = "vnd.android.cursor.dir/email"
                        reportIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(command.receiver ?: ""))
                    } else {
                        reportIntent = Intent(Intent.ACTION_VIEW)
                        reportIntent.setDataAndType(command.uri, "application/pdf")
                        title = getString("Άνοιγμα με...")
                    }
                    reportIntent.let {
                        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the PDF URI; the
                        // flags are set before the send-only extras are added.
                        it.flags = (Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (command.send) {
                            it.putExtra(Intent.EXTRA_STREAM, command.uri)
                            it.putExtra(Intent.EXTRA_SUBJECT, command.subject)
                            it.putExtra(Intent.EXTRA_TEXT, "")
                        }
                    }
                    // Always goes through a chooser, titled for sending or for opening.
                    startActivity(Intent.createChooser(reportIntent, title))
                }
                catch (th: Throwable) {
                    vm.reportError(th)
                }
            }
            is ShowHeaderUDFDialog -> {
                HeaderUDF.newInstance(
                    command.tableAlias,
                    command.domain,
                    command.titlesTable,
                    command.nameLookups,
                    command.keyLookups,
                    command.readonly,
                    HEADER_UDF_DIALOG_ID,
                    command.data
                ).show(supportFragmentManager, "fields_details_header")
            }
            is Refresh -> {
                adapter?.refreshTabs()
            }
            is ShowCancellationJustification -> {
                // The progress indicator is hidden first. The tag check stops a second
                // cancellation dialog from opening while one is already showing.
                hideProgress()
                if (supportFragmentManager.findFragmentByTag("document_cancellation") != null) {
                    return true
                }
                DocumentCancellationDialog.newInstance(
                    CANCEL_DIALOG_ID,
                    command.reason,
                    command.warning,
                    false,
                    bundleOf(CANCEL_DOC_ID to command.docId)
                ).show(supportFragmentManager, "document_cancellation")
            }
            is UpdateValues -> {
                adapter?.updateValues(command.data)
            }
            is Finish -> {
                finish()
            }
            is MarkSaved -> {
                markSaved()
            }
            is ShowSelectionDialog -> {
                // The command payload's entries become key/value pairs for bundleOf; a null
                // payload gives an empty bundle.
                GenericListDialog.newInstance(
                    SELECTION_DIALOG_ID,
                    command.data,
                    false,
                    command.title,
                    payload = bundleOf(*(command.payload?.toList()?.toTypedArray() ?: emptyArray()))
                ).show(this.supportFragmentManager, null)
            }
            else -> return false
        }
        return true
    }

    /**
     * Gives each details fragment this activity as its context when the adapter creates it.
     */
    override fun fragmentInstantiated(position: Int, fragment: Fragment) {
        if (fragment is DetailsViewFragment) {
            fragment.setContext(this)
        }
    }

    /**
     * Picks the handling by dialog id. Branches that do not return early fall through to the base
     * dialogFinished.
     */
    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        when (id) {
            HEADER_UDF_DIALOG_ID -> {
                // On confirm, the view model builds all field values from the dialog payload and
                // pushes them into the tabs.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    val fields = vm.getAllFields(payload)
                    adapter?.updateValues(fields)
                }
            }
            CANCEL_DIALOG_ID -> {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    val reason = DocumentCancellationDialog.getReason(payload)
                    // A missing payload or document id ends handling with true and skips the base
                    // handler.
                    val data = DocumentCancellationDialog.getPayload(payload) ?: return true
                    val id = data.getString(CANCEL_DOC_ID) ?: return true
                    vm.cancelDocument(id, reason)
                }
            }
            PERMISSION_DIALOG_ID -> {
                // The positive button opens this app's system settings page; coming back from it
                // lands in onActivityResult under SETTINGS_SCREEN_CODE.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    val intent = Intent()
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = uri
                    startActivityForResult(intent, SETTINGS_SCREEN_CODE)
                } else if (which == DialogInterface.BUTTON_NEUTRAL) Toast.makeText(
                    applicationContext,
                    getString("Θα πρέπει να αποδεχθείτε την άδεια από τις ρυθμίσεις της συσκευής"),
                    Toast.LENGTH_LONG
                ).show()
            }
            SIGN_DIALOG_ID -> {
                // Without the action stored by SelectDocumentSignType, the method returns false
                // and the base handler is skipped.
                val action = payload?.getParcelable<ContextAction>(SIGN_DIALOG_ACTION)
                  ?: return false
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> vm.signPdf(action, gatherData(), true)
                    DialogInterface.BUTTON_NEGATIVE -> vm.signPdf(action, gatherData(), false)
                }
            }
            SEND_EMAIL_SIGNED_PDF_ID -> {
                // Needs both the signed output path and the payload that ShowPdfSignDialog stored;
                // if either is missing, handling stops with true.
                val path = payload?.getString("PDF_SIGN_OUT_PATH") ?: return true
                val sourcePayload = payload.getBundle("PDF_PAYLOAD") ?: return true
                val action =  sourcePayload.getParcelable<ContextAction>(PDF_SIGN_ACTION) as ContextAction
                val official = sourcePayload.getBoolean(PDF_SIGN_OFFICIAL)
                val signId = payload.getString("PDF_RELATED_DOCUMENT_ID") ?: ""

                //Ερευνά εάν υπάρχει παλαιότερη υπογραφή της τρέχουσας φόρμας
                val data = gatherData()
                // Field data is gathered before the coroutine starts, so it holds the values at
                // the moment the dialog closed. The first related document whose description
                // contains "official" or "local", chosen by the official flag, counts as a
                // previous signature. For example, with official true and descriptions "local_a"
                // and "official_b", the second matches. The base handler runs without waiting for
                // this lookup.
                uiScope.launch {
                    val values = vm.getRelatedDocumentsList(signId)
                    var prevSign: RelatedDocument? = null
                    if (values != null) {
                        for (item in values) {
                            if (item.fileDescription.contains(if (official) "official" else "local")) {
                                prevSign = item
                                break
                            }
                        }
                    }
                    val hasPrevSign = prevSign != null

                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> vm.manageSignedPDF(path, false, action, data, official, hasPrevSign)
                        DialogInterface.BUTTON_NEGATIVE -> vm.manageSignedPDF(path, true, action, data, official, hasPrevSign)
                    }
                }
            }
            SELECTION_DIALOG_ID -> {
                // Only the positive button acts; a null selection is consumed without calling the
                // view model.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    val selected = GenericListDialog.getSelection(payload) ?: return true
                    val payload = GenericListDialog.getPayload(payload)
                    vm.onSelection(selected, payload)
                }
            }
        }
        return super.dialogFinished(dialog, id, which, payload)
    }

    /**
     * Merges the screen fields of every DetailsViewFragment attached to the fragment manager, in
     * fragment order, starting from an empty row.
     */
    override val screenFieldsData: CursorRow
        get() {
            var allScreenFields = CursorRow()
            val fragments = supportFragmentManager.fragments
            for (fragment in fragments) {
                if (fragment is DetailsViewFragment) {
                    val screenFields = fragment.detailView.screenFields
                    allScreenFields = allScreenFields.mergeWith(screenFields)
                }
            }
            return allScreenFields
        }

    override fun valueChanged(key: String?, value: String?) {
        // A null key is ignored.
        adapter?.notifyValueChanged(key ?: return, value)
    }

    private fun createAdapter(data: CursorRow): DetailTabsAdapter {
        val infoTabs = vm.detailsCommand.allTabs
        val adapter = DetailTabsAdapter(supportFragmentManager, infoTabs, data, vm.passedParams)
        // Save state is turned on only when the screen has exactly one tab and that tab is a
        // DetailsTab.
        if (infoTabs.size == 1 && infoTabs[0] is DetailsTab) {
            adapter.setSaveState(true)
        }
        adapter.setOnFragmentInstantiatedListener(this)
        pager.adapter = adapter
        // setupWithViewPager creates tabs from the adapter, so custom titles are set after it. The
        // tab strip is hidden when there are zero or one tabs.
        tabs.setupWithViewPager(pager)
        if (infoTabs.size <= 1) {
            tabs.visibility = View.GONE
        }
        adapter.setTabTitles(tabs)
        setStartingTab()
        return adapter
    }

    private fun setStartingTab() {
        // The parameter name is matched case-insensitively. For example, a value of "2" selects
        // the third tab; a value that is not a number selects tab 0; an out-of-range index finds
        // no tab and changes nothing.
        val startingTab = vm.passedParams.firstOrNull {  it.name.equals(STARTING_TAB, true) }
        if (startingTab != null) {
            val expectedTab = (startingTab.value?.toIntOrNull() ?: 0)
            tabs.getTabAt(expectedTab)?.select()
        }
    }

    /**
     * Creates the items of the FAB menu and of the footer toolbar from the visible actions.
     * @param data The data of the current Entity.
     */
    private fun createMenuItems(data: CursorRow) {
        // Clears the FAB menu and footer before rebuilding, so repeated loads do not duplicate
        // buttons. Actions with a null command type are skipped, and types other than "fab" and
        // "footer" add nothing here.
        val actions = vm.actions.filter { it.visible }
        fabMenu.removeAllMenuButtons()
        footerView.menu.clear()
        actions.forEach { action ->
            if (!action.visible) return@forEach
            // Sub-action variables are resolved against the current data before any button is
            // built.
            action.subActions.forEach {
                it.resolveVariables(data)
            }
            //Performs actions enabling or disabling for each command type
            var isEnabled: Boolean = vm.isActionEnabled(action)
            when (action.commandType ?: return@forEach) {
                "fab" -> {
                    // The FAB menu becomes visible as soon as one "fab" action exists.
                    fabMenu.visibility = View.VISIBLE
                    val fab = createFab(action.icon, action.title)
                    fab.tag = action
                    fab.isEnabled = isEnabled
                    fabMenu.addMenuButton(fab)
                    if (!isEnabled) {
                        fab.setLabelColors(
                            fab.colorDisabled,
                            fab.colorDisabled,
                            fab.colorDisabled
                        )

                    }
                    else {
                        fab.setLabelColors(
                            fab.colorNormal,
                            fab.colorPressed,
                            fab.colorRipple
                        )
                    }
                    // Disabled FABs get disabled label colors and no click listener, so tapping
                    // them does nothing.
                    if (isEnabled) {
                        fab.setOnClickListener {
                            try {
                                // With a loaded data row, the action is first resolved against
                                // gathered data; a thrown message appears as a snackbar, and a
                                // null result runs nothing. Without a row, the raw command and
                                // params run.
                                if (vm.dataManager.dataRow != null) {
                                    var resolvedAction: ContextAction? = null
                                    try {
                                        resolvedAction = vm.resolveCheckedAction(action, gatherData())
                                    }
                                    catch (th: Throwable) {
                                        showSnackBar(th.message)
                                    }
                                    if (resolvedAction != null) {
                                        CommandExecutor.executeCommand(this@DetailsScreen, resolvedAction.command, resolvedAction.params)
                                    }
                                }
                                else {
                                    CommandExecutor.executeCommand(this@DetailsScreen, action.command, action.params)
                                }
                            }
                            catch (th: Throwable) {
                                vm.reportError(th)
                            }
                        }
                    }
                }
                "footer" -> {
                    footerView.visibility = View.VISIBLE
                    // Uses the action id as the item id, so executeMenuAction can find the action
                    // again.
                    val item = footerView.menu.add(
                        Menu.NONE,
                        action.id,
                        Menu.NONE,
                        action.title
                    )
                    val icon = IconUtils.getIconFromName(this, action.icon)
                    // With an icon, the item is always shown, with its text too if iconAndText is
                    // set. Without an icon, it gets only the collapse flag and so goes to the
                    // overflow.
                    if (icon != null) {
                        item.icon = icon
                        if (action.iconAndText) {
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                        } else {
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                    } else {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                    }
                    item.title = action.title
                    // Footer clicks go through executeCommand as an ExecuteAction with the current
                    // data row.
                    item.setOnMenuItemClickListener {
                        executeCommand(ExecuteAction(action, vm.dataManager.dataRow))
                        true
                    }
                }
            }
        }
    }

    /**
     * Updates the enabled state of the menu items.
     */
    private fun updateMenuItems() {
        for (action in vm.actions) {
            // Actions without a menu item are skipped. Enabled items get full icon opacity (255 of
            // 255); disabled ones are dimmed to 100 and cannot be clicked.
            val menuAction = getMenuItemFromAction(action) ?: continue
            var isEnabled: Boolean = vm.isActionEnabled(action)
            if (isEnabled) {
                menuAction.menuItem.icon?.alpha = 255
                menuAction.menuItem.isEnabled = true
            }
            else {
                menuAction.menuItem.icon?.alpha = 100
                menuAction.menuItem.isEnabled = false
            }
        }
    }

    /**
     * Executes the command and enter to the picking menu through item selection handler.
     * @param action The concrete action.
     */
    private fun pickItemsThroughAction(action: ContextAction?) {
        try {
            // Order matters: the job is created, its id becomes the request code, the target is
            // set and picking starts with that code before the command runs. onActivityResult
            // matches the result by that same id. A null action returns from the whole method.
            itemSelectionHandler?.run {
                if (action == null) return
                LoadingIndicator.setLoading("", true)
                createSelectionJob()
                val selectionJob = job
                val itemRequestCode = selectionJob.id
                setSelectionTarget(action.pickingTarget)
                PickingManager.getInstance().startPicking(itemRequestCode)
                val data = gatherData()
                CommandExecutor.executeCommand(this@DetailsScreen, action, data)
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }

    /**
     * Creates the exit message dialog.
     * @param item The menu item.
     */
    private fun displayExitMessage(item: MenuItem?) {
        // With unsaved changes, a dialog that cannot be dismissed asks for confirmation.
        // Discarding runs the base back or up handling, depending on whether a menu item was
        // passed.
        if (hasChanges()) {
            val builder = AlertDialog.Builder(this)
            builder.setPositiveButton("DISCARD CHANGES") { _: DialogInterface?, _: Int ->
                if (item == null)
                    super.onBackPressed()
                else
                    super.onOptionsItemSelected(item)
            }
            builder.setNegativeButton("CANCEL", DetailsScreenDisplayExitMessageClosure2)
            builder.setMessage(getString("Είστε βέβαιοι ότι θέλετε να πραγματοποιήσετε έξοδο χωρίς αποθήκευση;"))
            builder.setCancelable(false)
            builder.show()
        }
        else {
            if (item == null) super.onBackPressed() else super.onOptionsItemSelected(item)
        }
    }

    /**
     * Marks the details views and the lists as saved.
     */
    private fun markSaved() {
        // Marks every details view and list in the adapter as saved; other fragment types are left
        // alone.
        for (ix in 0 until (adapter?.count ?: 0)) {
            val item = adapter?.getItem(ix)
            if (item is DetailsViewFragment) {
                item.detailView?.setSaved()
            } else if (item is CustomListFragment) {
                item.listHandler?.setSaved()
            }
        }
    }

    /**
     * Checks whether any details view or list has unsaved changes.
     */
    private fun hasChanges(): Boolean {
        if (adapter == null) return false
        var hasChanges = false
        // Once one page reports changes, later pages are not checked; non-null receivers are
        // required, because a null view counts as unchanged.
        for (ix in 0 until adapter!!.count) {
            val item = adapter!!.getItem(ix)
            if (!hasChanges)
                hasChanges = when (item) {
                    is DetailsViewFragment -> item.detailView?.isChanged == true
                    is CustomListFragment -> item.listHandler?.isChanged == true
                    else -> false
                }
        }
        return hasChanges
    }

    /**
     * Gathers the entity data and the details view fields and puts them to a CursorRow object.
     * @return The CursorRow object.
     */
    private fun gatherData(): CursorRow {
        // Starts from dataRow.copy() and overlays each field value by its path; fields with a
        // blank path are skipped.
        val data = vm.dataManager.dataRow.copy()
        val allFields = adapter?.allDetailsData ?: mapOf()
        for ((jspath, fieldValue) in allFields) {
            if (jspath.isBlank()) continue
            // A blank value is stored as null only if its field definition has nullWhenEmpty;
            // otherwise it is kept as is. For example, "" stays "" when there is no definition.
            if (fieldValue.value.isNullOrBlank()) {
                val definition = fieldValue.definition
                if (definition != null && definition.nullWhenEmpty) {
                    //put null, handled in controller
                    data.put(jspath, null)
                } else {
                    data.put(jspath, fieldValue.value)
                }
            } else {
                data.put(jspath, fieldValue.value)
            }
        }
        return data
    }

    /**
     * Collects mirror queries from every attached details fragment, in fragment order; the SAVE
     * branch passes them to vm.save.
     */
    private fun getMirrorQueries() = supportFragmentManager.fragments.filterIsInstance<DetailsViewFragment>().flatMap { it.getDetailView().getMirrorQueries() }

    companion object {

        const val PARAM_DETAILS_COMMAND = "PARAM_DETAILS_COMMAND"

        const val PARAM_PASSED_PARAMS = "PARAM_PASSED_PARAMS"

        /**
         * Matched case-insensitively against passed parameter names in setStartingTab.
         */
        const val STARTING_TAB = "startingTab"

        /**
         * Request code for the location permission, checked in onRequestPermissionsResult.
         */
        private const val LOCATION_PERMISSION_CODE = 10102

        /**
         * Request code for the app settings screen opened from the permission dialog.
         */
        private const val SETTINGS_SCREEN_CODE = 10103

        /**
         * The dialog ids below let dialogFinished tell which dialog has closed.
         */
        private const val PERMISSION_DIALOG_ID = 10104

        private const val HEADER_UDF_DIALOG_ID = 3901

        private const val CANCEL_DIALOG_ID = 8112

        private const val SELECTION_DIALOG_ID = 0x2CA9A

        private const val SIGN_DIALOG_ID = 0x2E32F

        /**
         * Bundle key that carries the action from the sign-type dialog back to dialogFinished.
         */
        private const val SIGN_DIALOG_ACTION = "sign_dialog_action"

        /**
         * Keys of the bundle that PdfSignDialog returns under "PDF_PAYLOAD".
         */
        private const val PDF_SIGN_OFFICIAL = "pdf_sign_official"

        private const val PDF_SIGN_ACTION = "pdf_sign_action"

        /**
         * Bundle key for the document id read back when the cancellation dialog is confirmed.
         */
        private const val CANCEL_DOC_ID = "cancel_doc_id"

        /**
         * Id under which PdfSignDialog reports the signed PDF to dialogFinished.
         */
        private const val SEND_EMAIL_SIGNED_PDF_ID = 0x4725
    }
}
