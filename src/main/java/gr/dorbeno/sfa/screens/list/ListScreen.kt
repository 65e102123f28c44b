/*
 * Hosts the list of one ListCommand in a single CustomListFragment and drives it through
 * ListViewModel. The view model is initialised from the intent or saved state, and the fragment is
 * added once and looked up by tag afterwards. Menu items are matched to the command's actions and
 * dispatched by their command string, mostly to the view model. The view model answers with
 * ScreenCommands, which executeCommand turns into file and camera pickers, viewers, confirmations
 * and dialogs. Their results come back through onActivityResult and dialogFinished to the view
 * model. Pressing back either returns picked rows to a waiting job or asks before leaving unsaved
 * changes.
 */
package gr.dorbeno.sfa.screens.list

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.documents.dialog.DocumentCancellationDialog
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.appcommands.ListCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.baseprint.VMBasePrintActivity
import gr.dorbeno.sfa.screens.document.fragments.FastPolicySelectDialog
import gr.dorbeno.sfa.screens.list.commands.ListScreenCommand
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionManager
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import java.util.HashMap

/**
 * The screen of a list command: hosts one [CustomListFragment] for the command, runs the command's
 * actions through [ListViewModel] and shows what the view model asks for (file pickers, camera,
 * confirmations, cancellation and commercial policy dialogs).
 */
class ListScreen : VMBasePrintActivity<ListViewModel>() {

    override val layoutId: Int = R.layout.activity_screen_genericfragment

    override val vmClass: Class<ListViewModel> = ListViewModel::class.java

    /** The related-document tags offered when a file is uploaded, name to id. */
    private var relDocTags: List<Pair<String, String>> = emptyList()

    /**
     * The fragment is looked up by tag on each access, so after recreation this is the restored
     * fragment. It is null until the transaction in initializeView has been committed.
     */
    private val listFragment: CustomListFragment?
        get() = supportFragmentManager.findFragmentByTag(LIST_FRAGMENT_TAG) as? CustomListFragment

    override fun setUpBindings(savedInstanceState: Bundle?) {
        // The saved state is passed alongside the intent, and onSaveInstanceState stores the
        // command's cache tag in it.
        vm.initialize(intent, savedInstanceState)
    }

    override fun initializeView(state: Bundle?) {
        title = vm.listCommand.title
        // A recreated screen gets its list fragment back from the fragment manager.
        if (listFragment == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.genericfragment_container, CustomListFragment.newInstance(vm.listCommand, vm.contextRow), LIST_FRAGMENT_TAG)
                    .commit()
        }
        // The tags arrive later through the tags observer, so a file dialog opened before then
        // offers no tag choice.
        vm.getRelDocsTags()
    }

    override fun setUpObservers(viewModel: ListViewModel) {
        // Each emission replaces the whole list; showFileInputDialog uses the list as it stands
        // when the dialog opens.
        viewModel.tags.observe(this) { relDocTags = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the command's cache tag is kept, under PARAM_LIST_COMMAND_TAG, rather than the
        // command object.
        outState.putString(ListViewModel.PARAM_LIST_COMMAND_TAG, vm.listCommand.cacheTag)
    }

    override fun getCommandActions(): ArrayList<ContextAction>? = vm.listCommand.actions

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The search fields of the definition open from the toolbar's search item.
        if (!vm.listCommand.searchItemDefinitions.isNullOrEmpty()) menuInflater.inflate(R.menu.dashboard_list_item, menu)
        // The command's own actions are added after the optional search item.
        inflateScreenActions(vm.listCommand.actions, menu)
        return true
    }

    override fun executeMenuAction(itemID: Int, data: CursorRow?, vararg params: String): Boolean {
        // Items the base activity handles never reach the lookup below.
        if (super.executeMenuAction(itemID, data, *params)) {
            return true
        }
        if (itemID == R.id.action_dashlistitem_search) {
            listFragment?.toggleSearchView()
            return true
        }
        val actions = vm.listCommand.actions ?: return false
        // Sub-actions are searched along with the top-level actions, so a nested menu item is
        // found by its id too.
        val action = actions.union(actions.flatMap { it.subActions }).firstOrNull { it.id == itemID } ?: return false
        // Actions without a row of their own run on the screen's context row.
        val row = data ?: vm.contextRow
        val adapter = listFragment?.listHandler?.adapter
        // Commands that need the list adapter return false when the fragment is missing, and
        // unknown command strings go to CommandExecutor. A thrown error is reported, and the item
        // still counts as handled.
        try {
            when (action.command) {
                "SAVE" -> vm.saveData(adapter ?: return false)
                "SEND" -> vm.sendData(action, adapter ?: return false)
                "PRINT" -> vm.print(action)
                "EXPORT" -> vm.export(action)
                "DELETE" -> vm.deleteDocument(action, row)
                "CANCEL", "CANCEL_DOCUMENT" -> vm.cancelDocument(action, row)
                "UPLOAD_FILE" -> vm.uploadFile(relatedId(action, row), action.getParamValue("entity") ?: "")
                "CAMERA_UPLOAD" -> vm.cameraUpload(relatedId(action, row), action.getParamValue("entity") ?: "")
                "RELATED_DOCUMENTS" -> vm.reloadDocuments(relatedId(action, row))
                "TRANSFORM" -> vm.startTransform(action, adapter ?: return false)
                "ADD_INVENTORY_ITEM" -> vm.addInventoryItem(adapter ?: return false, action, arrayOf(*params))
                "ACCEPT_LOAD" -> vm.acceptLoad(adapter?.store?.storedItems ?: emptyList())
                "REJECT_LOAD" -> vm.rejectLoad()
                "COMMERCIAL_POLICY" -> vm.setFastComPolicy(row)
                else -> CommandExecutor.executeCommand(this, action, row)
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th)
        }
        return true
    }

    /** The id the related documents belong to: the action's relatedId, else the row's key column. */
    private fun relatedId(action: ContextAction, row: CursorRow): String =
            action.getParamValue("relatedId") ?: row.getString(vm.listCommand.keyColumn ?: "") ?: ""

    override fun executeCommand(command: ScreenCommand): Boolean {
        // The base activity gets each command first; commands neither handles fall to the else
        // branch and return false.
        if (super.executeCommand(command)) {
            return true
        }
        when (command) {
            is ListScreenCommand.ExitScreen -> {
                setResult(command.result)
                finish()
            }
            ListScreenCommand.SelectFile -> {
                // Any openable file of any type may be picked, and the result comes back under
                // SELECT_FILE_CODE.
                val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(Intent.createChooser(intent, getString("Επιλογή αρχείου")), SELECT_FILE_CODE)
            }
            is ListScreenCommand.CameraUpload -> {
                // The photo's uri is kept in the view model because the camera writes to
                // EXTRA_OUTPUT. onActivityResult therefore passes no uri for CAMERA_CODE.
                val uri = FileProvider.getUriForFile(this, "$packageName.provider", command.photo)
                vm.selectedImg = uri
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, CAMERA_CODE)
            }
            is ListScreenCommand.OpenRelatedDocument -> {
                // The type comes from the content resolver, and the read grant lets the chosen app
                // open the uri. A failure to start any viewer goes to the view model.
                val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(command.uri, contentResolver.getType(command.uri))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(Intent.createChooser(intent, getString("Άνοιγμα με...")))
                } catch (th: Throwable) {
                    vm.reportError(th)
                }
            }
            ListScreenCommand.Refresh -> listFragment?.refresh()
            is ListScreenCommand.ShowFileInputDialog -> showFileInputDialog(command.filename, command.uri)
            is ListScreenCommand.ConfirmDelete -> AlertDialog.Builder(this)
                    .setMessage(getString("Είστε βέβαιοι ότι θέλετε να διαγράψετε την εγγραφή;"))
                    .setPositiveButton(getString("Διαγραφή")) { _, _ -> vm.confirmedDeleteDocument(command.table, command.id) }
                    .setNegativeButton(getString("Ακύρωση"), null)
                    .show()
            is ListScreenCommand.ShowCancellationJustification -> {
                // The progress indicator is hidden before the dialog, so the dialog is not left
                // behind it.
                hideProgress()
                // A dialog already showing is kept, so repeated commands do not stack dialogs.
                if (supportFragmentManager.findFragmentByTag(CANCEL_DIALOG_TAG) == null) {
                    // The document id travels in the dialog's payload under CANCEL_DOC_ID, and
                    // dialogFinished reads it back from there.
                    DocumentCancellationDialog.newInstance(
                            CANCEL_DIALOG_ID,
                            command.reason,
                            command.warning,
                            command.requiredCancellationJustification,
                            bundleOf(CANCEL_DOC_ID to command.docId)
                    ).show(supportFragmentManager, CANCEL_DIALOG_TAG)
                }
            }
            is ListScreenCommand.ShowFastComPolicySelect -> FastPolicySelectDialog.show(supportFragmentManager, FAST_POLICY_DIALOG_ID,
                    command.itemId, command.companyId, command.customerId, command.docTypeId, command.warehouseId,
                    bundleOf(FAST_POLICY_KEY to command.key))
            else -> return false
        }
        return true
    }

    /**
     * Asks for the name, description and tag of a file before it is uploaded as a related document.
     */
    private fun showFileInputDialog(filename: String, uri: Uri) {
        // 16 dp converted to pixels, so a density of 2.0 gives 32 px.
        val padding = resources.displayMetrics.density.times(16).toInt()
        val nameInput = EditText(this).apply { setText(filename); hint = getString("Όνομα αρχείου") }
        val descriptionInput = EditText(this).apply { hint = getString("Περιγραφή") }
        val tags = relDocTags
        val tagSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@ListScreen, android.R.layout.simple_spinner_dropdown_item, tags.map { it.first })
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(nameInput)
            addView(descriptionInput)
            // The spinner is only shown when tags exist; with none, its selected position matches
            // no tag.
            if (tags.isNotEmpty()) addView(tagSpinner)
        }
        AlertDialog.Builder(this)
                .setTitle(getString("Αποστολή αρχείου"))
                .setView(content)
                .setPositiveButton(getString("Αποστολή")) { _, _ ->
                    val newName = nameInput.text.toString().ifBlank { filename }
                    // An empty or unmatched selection gives no pair from getOrNull, so the upload
                    // is sent with tag id "".
                    val tagId = tags.getOrNull(tagSpinner.selectedItemPosition)?.second ?: ""
                    // The original filename is passed along with the edited name, which falls back
                    // to the original when left blank.
                    vm.uploadRelatedDocument(filename, newName, descriptionInput.text.toString(), uri, tagId)
                }
                .setNegativeButton(getString("Ακύρωση"), null)
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers and camera captures are ignored.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            SELECT_FILE_CODE -> vm.selectedFile(data?.data, false)
            CAMERA_CODE -> vm.selectedFile(null, true)
        }
    }

    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        when (id) {
            CANCEL_DIALOG_ID -> if (which == DialogInterface.BUTTON_POSITIVE) {
                val reason = DocumentCancellationDialog.getReason(payload)
                // A dialog result without a document id ends here as handled, without reaching the
                // base activity.
                val docId = DocumentCancellationDialog.getPayload(payload)?.getString(CANCEL_DOC_ID) ?: return true
                vm.cancelDocument(docId, reason)
            }
            FAST_POLICY_DIALOG_ID -> if (which == Dialog.BUTTON_POSITIVE) {
                val result = FastPolicySelectDialog.getResult(payload)
                // The key from the payload identifies which stored item the chosen policy applies
                // to. The store is null when the fragment is gone.
                vm.updateFastPolicy(listFragment?.listHandler?.adapter?.store, result?.payload?.getString(FAST_POLICY_KEY),
                        result?.drulID, result?.dscnID)
            }
        }
        // Other dialog ids, and both branches above after they run, also pass through to the base
        // activity.
        return super.dialogFinished(dialog, id, which, payload)
    }

    override fun progressCancel() {
        vm.progressCancelled()
    }

    override fun onBackPressed() {
        // The list handler knows about edits; the view model decides whether they need saving.
        if (listFragment?.listHandler?.isChanged == true) vm.storeDataChanged()
        // A picking list returns its rows on back instead of asking about unsaved changes.
        if (vm.isPicking()) {
            // A picking list hands its picked rows (by the definition's picking mode) to the job its caller waits on.
            val items = when (vm.listCommand.pickingMode) {
                ListCommand.PICK_MODE_SELECTED -> listFragment?.selectedItems
                ListCommand.PICK_MODE_MIXED -> listFragment?.mixedItems
                else -> listFragment?.storedItems
            }
            // With no job for the current job id the items go nowhere, but RESULT_OK is still set
            // and the screen closes.
            ItemSelectionManager.getInstance().getJob(PickingManager.getInstance().jobID)?.addItemsResult(items)
            setResult(Activity.RESULT_OK, Intent())
            super.onBackPressed()
        } else if (vm.hasChanges) {
            // Leaving needs a positive answer, and the dialog cannot be dismissed by tapping
            // outside it.
            AlertDialog.Builder(this)
                    .setMessage(getString("Είστε βέβαιοι ότι θέλετε να πραγματοποιήσετε έξοδο χωρίς αποθήκευση;"))
                    .setPositiveButton(getString("Έξοδος")) { _, _ -> super.onBackPressed() }
                    .setNegativeButton(getString("Ακύρωση"), null)
                    .setCancelable(false)
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private const val LIST_FRAGMENT_TAG = "list_screen_fragment"
        /**
         * Request codes and dialog ids are distinct values, so onActivityResult and dialogFinished
         * can tell each source apart.
         */
        private const val SELECT_FILE_CODE = 0x4C01
        private const val CAMERA_CODE = 0x4C02
        private const val CANCEL_DIALOG_ID = 0x4C03
        private const val FAST_POLICY_DIALOG_ID = 0x4C04
        private const val CANCEL_DIALOG_TAG = "document_cancellation"
        private const val CANCEL_DOC_ID = "cancel_doc_id"
        private const val FAST_POLICY_KEY = "fast_policy_key"

        /**
         * The intent that opens the list of [command]; the context row (if any) travels as a map.
         */
        @JvmStatic
        @JvmOverloads
        fun getIntent(context: Context, command: ListCommand, contextRow: CursorRow? = null): Intent =
                Intent(context, ListScreen::class.java).apply {
                    putExtra(ListViewModel.PARAM_LIST_COMMAND, command)
                    // The context row's data is copied into a java.util.HashMap, a Serializable
                    // type that putExtra accepts.
                    contextRow?.let { putExtra(ListViewModel.PARAM_CONTEXT_ROW, HashMap(it.data)) }
                }
    }
}
