/*
 * Runs the screen that edits or views one document and hands the work to DocumentViewModel and its
 * manager. The view model and manager send ScreenCommand objects into executeCommand, which opens
 * dialogs or starts other activities. Each dialog reports back through dialogFinished under one of
 * the companion IDs, and the action, line id or flags it needs ride along in its data bundle. Menu
 * taps go through executeMenuAction to executeContextAction, which dispatches on the action's
 * command string, and activity results come back through onActivityResult by request code. The
 * screen keeps some state between these paths: disabledActions, the captured menu items, and the
 * quick-search view tags that hold the active search action and column. initializeView calls
 * vm.setupManager before the tabs, footer or totals read vm.manager.
 */
package gr.dorbeno.sfa.screens.document.activities

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PointF
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.documents.dialog.DocumentCancellationDialog
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.activities.pdf_catalogue.PDFCatalogueActivity
import gr.dorbeno.sfa.activities.pdfsignature.PdfSignDialog
import gr.dorbeno.sfa.activities.pos.POSActivity
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.compatibility.MapCursor
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.documents.collection.CollectionManager
import gr.dorbeno.sfa.documents.merch.MerchandisingManager
import gr.dorbeno.sfa.documents.opportunities.OpportunityManager
import gr.dorbeno.sfa.documents.order.DocumentTotalsView
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.save.OrderSaveDialog
import gr.dorbeno.sfa.modules.udf.HeaderUDF
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.base.functionalities.overlaykeyboard.OverlayKeyboardFunctionality
import gr.dorbeno.sfa.screens.baseprint.VMBasePrintActivity
import gr.dorbeno.sfa.screens.document.adapters.DocumentTabsAdapter
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.document.fragments.CollectionValueDialog
import gr.dorbeno.sfa.screens.document.fragments.DocumentListFragment
import gr.dorbeno.sfa.screens.document.fragments.FastPolicySelectDialog
import gr.dorbeno.sfa.screens.document.fragments.OpenDocumentsDialog
import gr.dorbeno.sfa.screens.document.model.QuickSearchResults
import gr.dorbeno.sfa.screens.document.model.QuickSearchState
import gr.dorbeno.sfa.screens.document.model.SaveDialogState
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.screens.shelfplanning.PlanFromShelvesActivity
import gr.dorbeno.sfa.ui.detailsview.initialization.ScreenFieldsHolder
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.dialog.buildMessage
import gr.dorbeno.sfa.ui.dialog.buildProgress
import gr.dorbeno.sfa.ui.dialog.getDialogFrom
import gr.dorbeno.sfa.ui.dialog.updateProgress
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.views.texteditor.TextEditorFragment
import gr.dorbeno.sfa.utils.KeyboardUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.getDrawableResource
import gr.dorbeno.sfa.utils.flatten
import gr.dorbeno.sfa.utils.withIn
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import kotlin.experimental.or
import kotlinx.coroutines.launch

/**
 * Activity that wires the document's tabs, footer, totals, menu actions and quick-search bar to
 * DocumentViewModel. It also serves as the listener for tab selection, quick-search result
 * selection, text editing and save-dialog cancellation, so those callbacks all end up in the view
 * model or its manager.
 */
class DocumentScreen : VMBasePrintActivity<DocumentViewModel>(), OverlayKeyboardFunctionality.OverlayKeyboardListener, TabLayout.OnTabSelectedListener, ScreenFieldsHolder, CustomViewAdapter.SelectionListener, TextEditorFragment.TextEditedListener, OrderSaveDialog.OrderSaveDialogCancelListener {
    override val layoutId = R.layout.activity_screen_document
    override val vmClass: Class<DocumentViewModel> = DocumentViewModel::class.java

    private lateinit var mLoading: View
    private lateinit var mPager: ViewPager
    private lateinit var mTabs: TabLayout
    private lateinit var mFooter: ViewGroup
    private lateinit var mTotals: DocumentTotalsView

    private var mComPolMenuItem: MenuItem? = null
    private var mComPolMenuItemInitialVisibility: Boolean = false

    /**
     * Tab position restored from saved instance state. Its default of -1 means no saved tab,
     * because TabLayout.getTabAt returns null for an out-of-range index and initializeTabs then
     * falls back to its other choices.
     */
    private var mSavedTabIndex = -1

    /**
     * The quick-search bar and the widgets inside it. The bar's tag holds the active search action
     * name and the toggle's tag holds the search column; updateQuickSearchState sets both, and
     * quickSearchFor and the toggle listener read them back.
     */
    internal lateinit var quickSearchView: View
    internal lateinit var quickSearchText: TextInputLayout
    private lateinit var quickSearchSearch: Button
    private lateinit var quickSearchCancel: Button
    private lateinit var quickSearchResults: RecyclerView
    internal lateinit var quickSearchToggle: MaterialButton

    /**
     * Actions that are ignored while in this list: executeContextAction returns true for them and
     * does nothing else. SAVE adds itself here. The list is emptied by updateActionVisibility and
     * when the close-document dialog finishes.
     */
    private val disabledActions = mutableListOf<ContextAction>()
    /**
     * Menu items whose action name contains "Collection", ignoring case. updateActionVisibility
     * hides all of them while the row has no FinDocumentId.
     */
    private val mCollMenuItems = mutableListOf<MenuItem>()

    /**
     * Dialog and request IDs that route results through dialogFinished and onActivityResult, plus
     * the bundle keys used to carry data through those dialogs.
     */
    companion object {
        const val TAG = "DocumentScreen"
        const val CLOSE_ON_SAVE = "closeOnSave"
        const val STARTING_TAB = "startingTab"
        const val PARAM_PASSED_PARAMS = "PARAM_PASSED_PARAMS"
        const val PARAM_CONTEXT_ROW = "PARAM_CONTEXT_ROW"
        const val PARAM_DOCUMENT_COMMAND = "PARAM_DOCUMENT_COMMAND"
        const val DOC_LINE_ID = "document_line_id"

        // Bundle key that stores the selected tab position in onSaveInstanceState; initializeView
        // reads it back.
        private const val TAB_INDEX = "TAB_INDEX"
        private const val CALC_DIALOG_ID = 19922
        private const val CHECK_DIALOG_ID = 3112
        private const val HEADER_UDF_DIALOG_ID = 3901
        private const val MASS_DISC_DIALOG_ID = 8292
        private const val CANCEL_DIALOG_ID = 90190
        private const val CANCELLATION_PROGRESS_DIALOG_ID = 90182
        // Keys of the check dialog's data bundle. dialogFinished reads them to choose between
        // restoring the calculation and continuing with the max-discount save.
        private const val CHECK_ERROR = "check_error"
        private const val CHECK_SAVE = "check_save"
        private const val CHECK_LOCAL = "check_local"
        private const val CLOSE_DOCUMENT_DIALOG_ID = 93932
        private const val LOCAL_DIALOG_ID = 9291
        private const val REVERT_DIALOG_ID = 7221

        private const val POS_PAY_ID = 30101
        private const val POS_VOID_ID = 10293
        private const val POS_REFUND_ID = 10014
        private const val SEND_EMAIL_SIGNED_PDF_ID = 18213
        private const val CONFIRM_PRINT_DIALOG_ID = 8919
        // Key for the ContextAction passed through the print confirmation dialog. The
        // CONFIRM_PRINT branch of dialogFinished reads it back before calling vm.confirmPrint.
        private const val CONFIRM_PRINT_DIALOG_ACTION = "action"

        private const val FAST_COMMERCIAL_POLICY_DIALOG_ID = 8829
        private const val COLLECTION_VALUE_ID = 178928
        private const val OPEN_COLLECTION_DOCUMENTS_DIALOG_ID = 81902

        private const val PDF_SIGN_ACTION = "pdf_sign_action"
        private const val PDF_SIGN_OFFICIAL = "pdf_sign_official"

        private const val NO_PROVIDER_DIALOG_ID = 92013
        private const val NO_PROVIDER_ACTION = "no_provider_action"

        private const val SIGN_DIALOG_ID = 189231
        private const val SIGN_DIALOG_ACTION = "sign_dialog_action"

        private const val FINANCIAL_DIALOG_ID = 31224
    }

    /**
     * Looks up the screen's views from the layout. The quick-search widgets are searched inside
     * quickSearchView, not the whole activity, so their ids only need to be unique within that
     * bar.
     */
    override fun setUpBindings(savedInstanceState: Bundle?) {
        mTabs = findViewById(R.id.document_screen_tabs)
        mLoading = findViewById(R.id.loading)
        quickSearchView = findViewById(R.id.barcode_view)
        mPager = findViewById(R.id.document_screen_pager)
        mFooter = findViewById(R.id.document_screen_footerlayout)
        mTotals = findViewById(R.id.document_screen_totals)

        quickSearchSearch = quickSearchView.findViewById(R.id.barcode_search)
        quickSearchCancel = quickSearchView.findViewById(R.id.barcode_search_cancel)
        quickSearchText = quickSearchView.findViewById(R.id.barcode)
        quickSearchResults = quickSearchView.findViewById(R.id.barcode_search_results)
        quickSearchToggle = quickSearchView.findViewById(R.id.barcode_toggle)
    }


    /**
     * Builds the screen once the view model exists. The order matters: the manager must be set up
     * before the title, tabs, footer and totals read vm.document, vm.manager and vm.row.
     */
    override fun initializeView(savedInstanceState: Bundle?) {
        // Keeps the soft keyboard closed when the screen opens; text entry goes through the
        // overlay keyboard bound in onKeyboardReady.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        if (savedInstanceState != null) {
            // Reads the tab saved in onSaveInstanceState, if any. It must be read before
            // initializeTabs, which uses mSavedTabIndex to pick the first selected tab.
            mSavedTabIndex = savedInstanceState.getInt(TAB_INDEX, -1)
        }
        vm.setupManager(this)
        title = vm.document.title
        initializeTabs()
        // Footer and totals are built only when vm.type is not one of "return" or "merchandising",
        // as tested by withIn. For those two types mFooter is never filled and mTotals is never
        // handed to the manager.
        if (!vm.type.withIn(arrayOf("return", "merchandising"),true)) {
            setupFooter()
            setupDocumentTotals()
        }
        // The quick-search bar starts hidden. It only appears when the quickSearchState observer
        // gets a visible state.
        quickSearchView.visibility = View.GONE
        quickSearchToggle.contentDescription = getString("Αναζήτηση")
        quickSearchSearch.contentDescription = getString("Αναζήτηση")
        quickSearchCancel.contentDescription = getString("Ακύρωση")
    }

    /**
     * The overlay-keyboard registration leads to onKeyboardReady, which binds the keyboard to the
     * manager.
     */
    override fun setUpListeners() {
        functionalityManager.enableAuthListener(this)
        functionalityManager.enableOverlayKeyboard(this)
        // Both a hardware Enter key and the IME Done action start a search. Both the down and up
        // key events are consumed, but the search runs only on ACTION_UP or when no key event is
        // given, so one Enter press searches once.
        quickSearchText.editText?.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (((keyEvent != null) && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                if (keyEvent == null || keyEvent.action == KeyEvent.ACTION_UP) {
                    quickSearchFor(quickSearchText.editText)
                }
                true
            } else {
                false
            }
        }

        // The search button runs the same search path as the Enter key.
        quickSearchSearch.setOnClickListener {
            quickSearchFor(quickSearchText.editText)
        }
        // Cancel passes the current text to the view model. updateQuickSearchState handles hiding
        // the bar when a new state arrives.
        quickSearchCancel.setOnClickListener {
            vm.cancelQuickSearch(quickSearchText.editText?.text?.toString())
        }
        // The toggle sends the current action and column stored in the view tags, so the view
        // model can switch the search column and publish a new state.
        quickSearchToggle.setOnClickListener {
            val actionName = quickSearchView.tag as? String
            val column = quickSearchToggle.tag as? String
            vm.toggleSearch(actionName, column)
        }
    }

    /**
     * Connects the four LiveData streams to their update methods. Each update method accepts a
     * null value, either ignoring it or treating it as empty or dismissed.
     */
    override fun setUpObservers(viewModel: DocumentViewModel) {
        viewModel.loading.observe(this, DocumentScreenSamAndroidxLifecycleObserverClosure0(::updateLoading))
        viewModel.quickSearchState.observe(this, DocumentScreenSamAndroidxLifecycleObserverClosure0(::updateQuickSearchState))
        viewModel.quickSearchResults.observe(this, DocumentScreenSamAndroidxLifecycleObserverClosure0(::updateQuickSearchResults))
        viewModel.saveDialogState.observe(this, DocumentScreenSamAndroidxLifecycleObserverClosure0(::updateSaveDialogState))
    }

    /**
     * Handles commands the base class declined and returns true when one was handled. It returns
     * false for an unknown command and for ShowPdfSignDialog when the PDF path or side is missing.
     */
    override fun executeCommand(command: ScreenCommand): Boolean {
        if (super.executeCommand(command)) {
            return true
        } else if (command is DocumentScreenCommand.SelectDocumentSignType) {
            val data = bundleOf(SIGN_DIALOG_ACTION to command.curAction)
            buildMessage(SIGN_DIALOG_ID, getString("Παρακαλώ επιλέξτε έναν διαθέσιμο τύπο φόρμας για υπογραφή"))
                    .setButtons(getString("Υπογραφή επίσημης φόρμας"), getString("Υπογραφή τοπικής φόρμας"))
                    .setData(data)
                    .show(this)
        } else if (command is DocumentScreenCommand.ShowPdfSignDialog) {
            // Without a PDF path or a signing side no dialog opens, and the command is reported as
            // not handled.
            val pdfPath = command.pdfPath ?: return false
            val leftOrRight = command.leftOrRight ?: return false
            val manager = supportFragmentManager
            // These options come back in dialogFinished as the "PDF_PAYLOAD" bundle. They tell the
            // result handler which action to resume and whether the official form was signed.
            val options = bundleOf(
                    PDF_SIGN_OFFICIAL to command.official,
                    PDF_SIGN_ACTION to command.action
            )
            PdfSignDialog.show(manager, SEND_EMAIL_SIGNED_PDF_ID, pdfPath, leftOrRight, options, false, command.signPath, command.offset)
            return true
        } else if (command is DocumentScreenCommand.ShowHeaderUDFDialog) {
            HeaderUDF.newInstance(null, command.domain, command.titlesTable, command.nameLookups, command.keyLookups, command.readonly, HEADER_UDF_DIALOG_ID, command.data).show(supportFragmentManager, "fields_details_header")
        } else if (command is DocumentScreenCommand.ShowFinancialDataDialog) {
            // Shows the customer's financial figures in a dialog. Each value is shown with plain
            // toString, with no formatting applied here, and a missing view id is skipped through
            // the safe call.
            GenericDialog.builder(FINANCIAL_DIALOG_ID)
                    .setLayout(R.layout.dialog_financial_data)
                    .setCancelable(true)
                    .setInitViewCallback { view ->
                        view.findViewById<TextView>(R.id.debit_caption)?.text = getString("Χρέωση:")
                        view.findViewById<TextView>(R.id.credit_caption)?.text = getString("Πίστωση:")
                        view.findViewById<TextView>(R.id.balance_caption)?.text = getString("Υπόλοιπο:")
                        view.findViewById<TextView>(R.id.turnover_caption)?.text = getString("Τζίρος:")
                        view.findViewById<TextView>(R.id.un_set_rec_bill_caption)?.text = getString("Είσπ.Αξιόγραφα:")
                        view.findViewById<TextView>(R.id.un_set_rec_bill_third_caption)?.text = getString("Είσπ.Αξιόγρ.Τρίτων:")

                        view.findViewById<TextView>(R.id.debit)?.text = command.debit.toString()
                        view.findViewById<TextView>(R.id.credit)?.text = command.credit.toString()
                        view.findViewById<TextView>(R.id.balance)?.text = command.balance.toString()
                        view.findViewById<TextView>(R.id.turnover)?.text = command.turnover.toString()
                        view.findViewById<TextView>(R.id.un_set_rec_bill)?.text = command.unSetRecBill.toString()
                        view.findViewById<TextView>(R.id.un_set_rec_bill_third)?.text = command.unSetRecBillThird.toString()
                    }
                    .show(this)
        } else if (command is DocumentScreenCommand.AskCompleteDocument) {
            // The dialog can be cancelled only when it has no buttons at all. Otherwise the user
            // must choose a button, and CLOSE_DOCUMENT in dialogFinished turns that choice into a
            // save.
            buildMessage(CLOSE_DOCUMENT_DIALOG_ID, command.message)
                    .setButtons(command.positive, command.negative, command.neutral)
                    .setCancelable(command.positive == null && command.negative == null && command.neutral == null)
                    .show(this)
        } else if (command is DocumentScreenCommand.ShowCheckDialog) {
            // A check that comes out of a calculation first closes the calculation progress dialog
            // so the two dialogs don't stack.
            if (command.fromCalc) {
                val tag = GenericDialog.buildTag(CALC_DIALOG_ID)
                supportFragmentManager.getDialogFrom(tag)?.dismiss()
            }
            // An error check shows only an "OK" button, while a normal check shows a positive and
            // a neutral button. CHECK_SAVE is the inverse of fromCalc, so only checks raised
            // outside a calculation can go on to maxDiscountErrorResult.
            buildMessage(CHECK_DIALOG_ID, command.message)
                    .setButtons(if (!command.error) getString("Ναι") else "OK", null, if (command.error) null else getString("Όχι"))
                    .setCancelable(false)
                    .setData(bundleOf(
                            CHECK_ERROR to command.error,
                            CHECK_SAVE to !command.fromCalc,
                            CHECK_LOCAL to command.localSave
                    ))
                    .show(this)
        } else if (command is DocumentScreenCommand.Finish) {
            // Returns RESULT_OK with an empty Intent to the caller before closing.
            setResult(RESULT_OK, Intent())
            finish()
        } else if (command is DocumentScreenCommand.GoToMainScreen) {
            val mainScreenIntent = Intent(this, MainActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes the
            // activities above it in the stack, including this one.
            mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mainScreenIntent)
        } else if (command is DocumentScreenCommand.UpdateActionVisibility) {
            updateActionVisibility(command.recordStatus)
        } else if (command is DocumentScreenCommand.AskSaveLocal) {
            buildMessage(LOCAL_DIALOG_ID, getString("Εκτός σύνδεσης.\nΤο παραστατικό θα αποθηκευτεί τοπικά"))
                    .setButtons("OK", getString("Ακύρωση"), null)
                    .setCancelable(true)
                    .show(this)
        } else if (command is DocumentScreenCommand.CalculationDialog) {
            // Makes the calculation progress dialog match command.show. It is dismissed only if it
            // exists and is shown only if it doesn't, so repeated commands with the same value
            // change nothing.
            val tag = GenericDialog.buildTag(CALC_DIALOG_ID)
            val dialog = supportFragmentManager.findFragmentByTag(tag) as? GenericDialog
            if ((dialog != null) && !command.show) {
                dialog.dismiss()
            } else if ((dialog == null) && command.show) {
                buildProgress(CALC_DIALOG_ID, false, vm.getString("Υπολογισμός"), true)
                        .setButtons(false, false, false)
                        .show(this)
            }
        } else if (command is DocumentScreenCommand.AskRevertCalc) {
            // If a revert dialog is already open, the command counts as handled without showing a
            // second one.
            val tag = GenericDialog.buildTag(REVERT_DIALOG_ID)
            val old = supportFragmentManager.findFragmentByTag(tag)
            if (old is GenericDialog) {
                return true
            }
            buildMessage(REVERT_DIALOG_ID, vm.getString("Θα γίνει ακύρωση του υπολογισμού του παραστατικού"))
                    .setTitle(vm.getString("Υπολογισμός παραστατικού"))
                    .setButtons(vm.getString("Συμφωνώ"), null, vm.getString("Διατήρηση"))
                    .show(this)
        } else if (command is DocumentScreenCommand.ExecuteCommand) {

            LogCat.log(DocumentScreenExecuteCommandClosure2(command))

            val pm = PickingManager.getInstance()

            // Chooses the result id for the command: a positive command.resultId comes first, then
            // the picking job id while picking is active, and otherwise the overload without a
            // result id. For example, a resultId of 0 while picking uses pm.jobID.
            if (command.resultId > 0) {
                command.cmd.execute(this, command.params, command.data, command.noHistory, SFAApplication.dm, command.resultId)
            } else {
                if (pm.isPicking) {
                    command.cmd.execute(this, command.params, command.data, command.noHistory, SFAApplication.dm, pm.jobID)
                } else {
                    command.cmd.execute(this, command.params, command.data, command.noHistory, SFAApplication.dm)
                }
            }

        } else if (command is DocumentScreenCommand.OpenPdf) {
            try {
                val pdfIntent: Intent
                val title: String
                // Sending builds an ACTION_SEND e-mail intent with the PDF attached as
                // EXTRA_STREAM. Viewing builds an ACTION_VIEW intent typed as application/pdf.
                // Both go through a chooser.
                if (command.send) {
                    pdfIntent = Intent(Intent.ACTION_SEND)
                    pdfIntent.type = "vnd.android.cursor.dir/email"
                    // EXTRA_EMAIL takes an array. A missing receiver becomes a single empty
                    // address, so the array always has exactly one entry.
                    val to = command.receiver ?: ""
                    pdfIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                    pdfIntent.putExtra(Intent.EXTRA_STREAM, command.uri)
                    pdfIntent.putExtra(Intent.EXTRA_SUBJECT, command.subject)
                    pdfIntent.putExtra(Intent.EXTRA_TEXT, "")
                    title = getString("Αποστολή e-mail")
                } else {
                    pdfIntent = Intent(Intent.ACTION_VIEW)
                    pdfIntent.setDataAndType(command.uri, "application/pdf")
                    title = getString("Άνοιγμα με...")
                }
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read command.uri. NEW_TASK
                // and NO_HISTORY keep that app out of this screen's back stack.
                pdfIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(Intent.createChooser(pdfIntent, title))
            } catch (throwable: Throwable) {
                // Any failure while building or starting the intent, such as no app able to handle
                // it, goes to the view model's error reporting and doesn't propagate.
                vm.reportError(throwable)
            }
        } else if (command is DocumentScreenCommand.StartPOSPayment) {
            // The three POS flows each use their own request code, and all three are routed to
            // vm.posResult in onActivityResult. The document line id travels in the extras bundle
            // under DOC_LINE_ID.
            val paymentIntent = POSActivity.payment(this, command.documentId, command.netAmount, command.vatAmount, command.totalAmount, bundleOf(DOC_LINE_ID to command.lineId))
            startActivityForResult(paymentIntent, POS_PAY_ID)
        } else if (command is DocumentScreenCommand.StartPOSVoid) {
            val voidIntent = POSActivity.void(this, command.documentId, command.voidId, command.amount, command.provider, command.isWeb, bundleOf(DOC_LINE_ID to command.lineId))
            startActivityForResult(voidIntent, POS_VOID_ID)
        } else if (command is DocumentScreenCommand.StartPOSRefund) {
            val refundIntent = POSActivity.refund(this, command.documentId, command.refundId, command.netAmount, command.vatAmount, command.totalAmount, command.provider, command.isWeb, bundleOf(DOC_LINE_ID to command.lineId))
            startActivityForResult(refundIntent, POS_REFUND_ID)
        } else if (command is DocumentScreenCommand.ClearQuickSearch) {
            quickSearchText.editText?.setText(null)
            quickSearchText.editText?.requestFocus()
        } else if (command is DocumentScreenCommand.OpenPdfCatalogue) {
            // The job id is both an intent extra and the request code, so the catalogue's result
            // comes back through the onActivityResult branch that matches that id.
            val intent = PDFCatalogueActivity.getIntent(this, command.extras).apply {
                putExtra("PARAM_SELECTION_JOB_ID", command.jobId)
            }
            startActivityForResult(intent, command.jobId)
        } else if (command is DocumentScreenCommand.SetMultiSelectMode) {
            // Only the first DocumentListFragment among the attached fragments is switched, and
            // its selection is cleared both when entering and when leaving multi-select.
            supportFragmentManager.fragments.filterIsInstance<DocumentListFragment>().firstOrNull()?.let {
                it.setMultiSelect(command.set)
                it.adapter?.unselectAllRows()
            }
            // Menu visibility is recomputed with the new mode so that hideOnMultiSelection takes
            // effect.
            updateActionVisibility(vm.manager.recordStatus, isMultiSelect = command.set)
        } else if (command is DocumentScreenCommand.ShowMassDiscountDialog) {
            // The ids of the chosen lines go into the dialog data under "ids". The MASS_DISC
            // branch of dialogFinished reads them back to apply both discounts.
            GenericDialog.builder(MASS_DISC_DIALOG_ID)
                    .setLayout(R.layout.dialog_multi_discounts)
                    .setData(Bundle().apply {
                        putStringArrayList("ids", ArrayList(command.lines))
                    })
                    .setButtons(getString("OK"), null, getString("Ακύρωση"))
                    .show(this)
        } else if (command is DocumentScreenCommand.RefreshLayouts) {
            supportFragmentManager.fragments.filterIsInstance<DocumentListFragment>().firstOrNull()?.let {
                it.updateLayouts(command.indexLayout, command.hideFields)
                it.hideFABMenu()
            }
        } else if (command is DocumentScreenCommand.ShowCancellationProgress) {
            LogCat.log(DocumentScreenExecuteCommandClosure6(command))
            val tag = GenericDialog.buildTag(CANCELLATION_PROGRESS_DIALOG_ID)
            val dialog = supportFragmentManager.findFragmentByTag(tag) as? GenericDialog
            // Three cases: progress null with an open dialog dismisses it; progress with no dialog
            // creates one; progress with an open dialog updates its message and value. Null
            // progress with no dialog does nothing.
            if ((dialog != null) && (command.progress == null)) {
                dialog.dismiss()
            } else if (dialog == null && command.progress != null) {
                buildProgress(CANCELLATION_PROGRESS_DIALOG_ID, false, getString(command.message), false)
                        .show(this)
            } else if (dialog != null && command.progress != null) {
                dialog.updateProgress(command.message, command.progress)
            }
        } else if (command is DocumentScreenCommand.ShowCancellationJustification) {
            // The progress dialog is closed before the justification dialog opens. If a dialog
            // tagged "document_cancellation" is already open, no second one is created.
            val tag = GenericDialog.buildTag(CANCELLATION_PROGRESS_DIALOG_ID)
            val progressDialog = supportFragmentManager.findFragmentByTag(tag) as? GenericDialog
            progressDialog?.dismiss()
            // The tag check stops a second cancellation dialog from stacking on top of the first.
            if (supportFragmentManager.findFragmentByTag("document_cancellation") != null) {
                return true
            }
            DocumentCancellationDialog
                    .newInstance(CANCEL_DIALOG_ID, command.reason, command.warning, command.requiredCancellationJustification, null)
                    .show(supportFragmentManager, "document_cancellation")
        } else if (command is DocumentScreenCommand.AskCollectionValue) {
            CollectionValueDialog
                    .newInstance(COLLECTION_VALUE_ID, command.type, command.decimals, command.allowDocCollection, command.allowAllDocs, command.defaultValue)
                    .show(supportFragmentManager, "collection_value")
        } else if (command is DocumentScreenCommand.ShowCollectionDocumentsDialog) {
            OpenDocumentsDialog.showDocument(supportFragmentManager, OPEN_COLLECTION_DOCUMENTS_DIALOG_ID, command.finDocTypeId, command.finDocumentId, command.decimals, command.loadOpenDocs)
        } else if (command is DocumentScreenCommand.ShowCollectionNewLineDocumentDialog) {
            OpenDocumentsDialog.showNew(supportFragmentManager, OPEN_COLLECTION_DOCUMENTS_DIALOG_ID, command.finDocTypeId, command.customerId, command.siteId, command.decimals, command.type, command.loadOpenDocs)
        } else if (command is DocumentScreenCommand.ShowFastComPolicySelect) {
            FastPolicySelectDialog.show(supportFragmentManager, FAST_COMMERCIAL_POLICY_DIALOG_ID, command.itemId, command.companyId, command.customerId,
                    command.docTypeId, command.warehouseId, bundleOf(DOC_LINE_ID to command.lineId))
        } else if (command is DocumentScreenCommand.NoProviderQuestion) {
            // The message puts the error on its own indented line, between the failure text and
            // the question about continuing offline. The action passed in the data is resumed only
            // on the positive button.
            val msg = buildString {
                appendln(getString("Υπήρξε πρόβλημα κατά την διαβίβαση") + "\n\t" + command.error + "\n" + getString("Θέλετε να συνεχίσετε την διαδικασία χωρίς σύνδεση;"))
            }
            val params = bundleOf(NO_PROVIDER_ACTION to command.action)
            buildMessage(NO_PROVIDER_DIALOG_ID, msg)
                    .setButtons(true, true)
                    .setData(params)
                    .show(this)
        } else if (command is DocumentScreenCommand.AskPrintOfficial) {
            // The action travels in the data bundle so a positive answer in dialogFinished can
            // resume printing with it.
            buildMessage(CONFIRM_PRINT_DIALOG_ID, "Θέλετε να εκτυπώσετε το παραστατικό;")
                    .setData(bundleOf(CONFIRM_PRINT_DIALOG_ACTION to command.action))
                    .setButtons(getString("Ναι"), getString("Όχι"))
                    .show(this)
        } else {
            // An unmatched command falls through so the caller can handle it. Every branch above
            // reaches the shared return true unless it returned earlier.
            return false
        }
        return true
    }

    /**
     * A scanned barcode runs the quick search with the scanner's source id and no column.
     */
    override fun gotBarcode(sourceId: String, barcode: String) {
        vm.quickSearchFor(sourceId, null, barcode, false)
    }

    /**
     * Routes each dialog's result by its id. Branches that return early skip super.dialogFinished;
     * all others fall through to it.
     */
    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, data: Bundle?): Boolean {
        when (id) {
            // Either confirming or cancelling the progress dialog stops the calculation in
            // progress.
            CALC_DIALOG_ID -> if ((which == Dialog.BUTTON_POSITIVE) || (which == DialogFinishedListener.BUTTON_CANCELED)) {
                vm.cancelCalculation()
            }
            // An error check, or the neutral "No" on a normal check, restores the previous
            // calculation. The positive answer continues the save only when CHECK_SAVE is set.
            CHECK_DIALOG_ID -> if ((data?.getBoolean(CHECK_ERROR) == true) || (which == Dialog.BUTTON_NEUTRAL)) {
                vm.restoreCalculation()
            } else if ((data?.getBoolean(CHECK_SAVE) == true) && (which == Dialog.BUTTON_POSITIVE)) {
                vm.maxDiscountErrorResult(data.getBoolean(CHECK_LOCAL))
            }
            // The manager converts the dialog's bundle and merges the result into the document
            // header data.
            HEADER_UDF_DIALOG_ID -> if (which == Dialog.BUTTON_POSITIVE) {
                val newData = vm.manager.getBundleData(data)
                vm.manager.addData(newData)
            }
            // Positive saves with flags (true, false) and negative with (false, true); neutral
            // saves nothing. In every case disabledActions is cleared so SAVE can be used again.
            CLOSE_DOCUMENT_DIALOG_ID -> {
                if (which == Dialog.BUTTON_POSITIVE) {
                    vm.saveDocumentResult(this, true, false)
                } else if (which == Dialog.BUTTON_NEGATIVE) {
                    vm.saveDocumentResult(this, false, true)
                }
                disabledActions.clear()
            }
            // Accepting the offline notice saves with both flags set.
            LOCAL_DIALOG_ID -> if (which == Dialog.BUTTON_POSITIVE) {
                vm.saveDocumentResult(this, true, true)
            }
            REVERT_DIALOG_ID -> if (which == Dialog.BUTTON_POSITIVE) {
                vm.restoreCalculation()
            }
            // Reads the two discount fields and clears earlier errors. An empty field counts as 0
            // and text that doesn't parse counts as -1, so it fails the 0–100 check. For example,
            // "" becomes 0 and is applied, while "abc" becomes -1 and sets an error.
            MASS_DISC_DIALOG_ID -> if (which == Dialog.BUTTON_POSITIVE) {

                // The dialog is unwrapped with !! once. The later lookups rely on that non-null
                // smart cast.
                val extra1Layout = dialog?.findViewById<TextInputLayout>(R.id.extra1Layout)!!
                val extra2Layout: TextInputLayout = dialog.findViewById(R.id.extra2Layout)

                val extra1Edittext: EditText = dialog.findViewById(R.id.extra1EditText)
                val extra2Edittext: EditText = dialog.findViewById(R.id.extra2EditText)

                extra1Layout.error = null
                extra2Layout.error = null


                // An empty field is written back as "0", so the dialog shows the value that is
                // actually applied.
                if (extra1Edittext.text.toString() == "") {
                    extra1Edittext.setText("0")
                }

                if (extra2Edittext.text.toString() == "") {
                    extra2Edittext.setText("0")
                }

                // Line ids come from the bundle set in ShowMassDiscountDialog. A missing list
                // becomes empty and is still passed to the manager.
                val ids = data?.getStringArrayList("ids") ?: arrayListOf()

                // Parsing is done with BigDecimal, so values such as 12.5 keep their exact decimal
                // digits through the range check.
                val extra1Discount = extra1Edittext.text.toString().toBigDecimalOrNull() ?: BigDecimal.ONE.negate()
                val extra2Discount = extra2Edittext.text.toString().toBigDecimalOrNull() ?: BigDecimal.ONE.negate()


                // Both values must lie in 0..100 inclusive. The second field is checked only after
                // the first passes, so at most one field shows an error at a time.
                if (extra1Discount >= BigDecimal.ZERO && extra1Discount <= BigDecimal.valueOf(100.00)) {
                    if (extra2Discount >= BigDecimal.ZERO && extra2Discount <= BigDecimal.valueOf(100.00)) {
                        (vm.manager as? OrderManager)?.setMultipleDiscountsToStore(ids, extra1Discount, extra2Discount)
                    } else {

                        extra2Layout.error = getString("Παρακαλώ επιλέξτε μεταξύ 0 και 100")
                        // Returning false skips super.dialogFinished and leaves the error text on
                        // the failing field.
                        return false
                    }
                } else {
                    extra1Layout.error = getString("Παρακαλώ επιλέξτε μεταξύ 0 και 100")
                    return false
                }


            }
            // Neutral lists open documents, negative adds all documents, and positive adds one row
            // with the entered value converted to Double. Nothing happens without data.
            COLLECTION_VALUE_ID -> if (data != null) {
                val type = CollectionValueDialog.getType(data)
                val decimals = CollectionValueDialog.getDecimals(data)
                val loadOpenDocs = CollectionValueDialog.showFromSite(data)
                when (which) {
                    Dialog.BUTTON_NEUTRAL -> vm.showOpenDocuments(type, loadOpenDocs)
                    Dialog.BUTTON_NEGATIVE -> vm.addAllDocs(type, decimals, loadOpenDocs)
                    Dialog.BUTTON_POSITIVE -> {
                        val value = CollectionValueDialog.getValue(data)
                        (vm.manager as? CollectionManager)?.addRow(type, value.toDouble(), decimals)
                    }
                }
            }
            CONFIRM_PRINT_DIALOG_ID -> {
                // Printing continues only on the positive button and only if the action survived
                // the round trip through the bundle.
                val action = data?.getParcelable<ContextAction>(CONFIRM_PRINT_DIALOG_ACTION)
                if ((which == Dialog.BUTTON_POSITIVE) && (action != null)) {
                    vm.confirmPrint(action)
                }
            }
            // The reason text comes from the cancellation dialog's result bundle.
            CANCEL_DIALOG_ID -> if (which == Dialog.BUTTON_POSITIVE) {
                val reason = DocumentCancellationDialog.getReason(data)
                vm.cancelDocument(reason)
            }
            // A null result list becomes an empty list, so collectOpenDocumentResult always gets a
            // non-null list.
            OPEN_COLLECTION_DOCUMENTS_DIALOG_ID -> if ((data != null) && (which == Dialog.BUTTON_POSITIVE)) {
                val type = OpenDocumentsDialog.getType(data)
                val results = OpenDocumentsDialog.getResults(data)
                val decimals = OpenDocumentsDialog.getDecimals(data)
                val hasPayments = OpenDocumentsDialog.hasConnected(data)
                vm.collectOpenDocumentResult(type, decimals, hasPayments, results ?: emptyList())
            }
            // The line id comes back from the payload bundle set in ShowFastComPolicySelect. Any
            // of the three values may be null when the dialog gives no result, and they are passed
            // to updateFastPolicy as they are.
            FAST_COMMERCIAL_POLICY_DIALOG_ID -> if ((data != null) && (which == Dialog.BUTTON_POSITIVE)) {
                val fastPolicyResult = FastPolicySelectDialog.getResult(data)
                val lineId = fastPolicyResult?.payload?.getString(DOC_LINE_ID)
                val discount = fastPolicyResult?.drulID
                val addCharge = fastPolicyResult?.dscnID
                vm.updateFastPolicy(lineId, discount, addCharge)
            }
            // Offline continuation runs only on the positive button. The action read back may be
            // null.
            NO_PROVIDER_DIALOG_ID -> {
                if (which == Dialog.BUTTON_POSITIVE) {
                    val action = data?.getParcelable<ContextAction>(NO_PROVIDER_ACTION)
                    vm.confirmPdfDownload(action)
                }
            }
            // Without data, an output path or a payload, the result is consumed with true and
            // super.dialogFinished is not called.
            SEND_EMAIL_SIGNED_PDF_ID -> {
                data ?: return true
                val outPath = data.getString("PDF_SIGN_OUT_PATH") ?: return true
                val payload = data.getBundle("PDF_PAYLOAD") ?: return true
                // The payload's action is cast with as, so a payload that lacks the action throws
                // here and doesn't skip.
                val action: ContextAction = payload.getParcelable<Parcelable>(PDF_SIGN_ACTION) as ContextAction
                val official: Boolean = payload.getBoolean(PDF_SIGN_OFFICIAL)
                val id = data.getString("PDF_RELATED_DOCUMENT_ID") ?: ""
                // The PDF counts as signed when a related document's description names the same
                // kind, official or local.
                lifecycleScope.launch {
                    val related = vm.getRelatedDocumentsList(id)?.firstOrNull {
                        it.fileDescription.contains(if (official) "official" else "local")
                    }
                    val isSigned = related != null
                    // Positive calls manageSignedPDF with false and negative with true. Any other
                    // button gets nothing. The lookup runs in lifecycleScope, so the call happens
                    // when the coroutine finishes, after this method has already returned.
                    when (which) {
                        Dialog.BUTTON_POSITIVE -> vm.manageSignedPDF(outPath, false, action, official, isSigned)
                        Dialog.BUTTON_NEGATIVE -> vm.manageSignedPDF(outPath, true, action, official, isSigned)
                    }
                }
            }
            // A missing action returns false and skips super. Positive signs the official form and
            // negative the local one, matching the button order set in SelectDocumentSignType.
            SIGN_DIALOG_ID -> {
                val signAction = data?.getParcelable<ContextAction>(SIGN_DIALOG_ACTION) ?: return false
                when (which) {
                    Dialog.BUTTON_POSITIVE -> vm.signPdf(signAction, true)
                    Dialog.BUTTON_NEGATIVE -> vm.signPdf(signAction, false)
                }
            }
        }
        return super.dialogFinished(dialog, id, which, data)
    }

    /**
     * Back is ignored while loading. Otherwise it goes through the exit confirmation.
     */
    override fun onBackPressed() {
        if (vm.loading.value != true) {
            displayExitMessage(null)
        }
    }

    /**
     * Saves the selected tab so initializeView can restore it after the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(TAB_INDEX, mTabs.selectedTabPosition)
        super.onSaveInstanceState(outState)
    }

    /**
     * Shared exit path for back (item null) and the home button (item given). It calls the super
     * methods directly, because calling this class's own overrides would lead back into this
     * method.
     */
    private fun displayExitMessage(item: MenuItem?) {
        val pm = PickingManager.getInstance()
        // Picking ends on every exit attempt, even when the exit is then blocked or the dialog is
        // dismissed.
        pm.donePicking()

        val changed = vm.manager.isChanged()
        val allowed = vm.allowExit()
        // A non-null allowExit result is a message that blocks leaving: it appears as a snackbar
        // and the screen stays. Only unchanged documents, or changed ones with a null result, can
        // go on to leave.
        if (changed && (allowed != null)) {
            showSnackBar(allowed)
        } else if (changed) {
            // For changed documents a non-cancellable dialog asks for confirmation. Discarding
            // returns RESULT_CANCELED and continues the original back or home action, while
            // "CANCEL" uses a separate listener.
            val builder = AlertDialog.Builder(this)
            builder.setPositiveButton("DISCARD CHANGES") { _, _ ->
                setResult(RESULT_CANCELED, Intent())
                if (item == null) {
                    super@DocumentScreen.onBackPressed()
                } else {
                    super@DocumentScreen.onOptionsItemSelected(item)
                }
            }
            builder.setNegativeButton("CANCEL", DocumentScreenDisplayExitMessageClosure2)
            val manager = vm.manager
            // Merchandising and opportunity managers get the message that changes will be lost.
            // Every other manager gets the message that the document stays unfinalised and can be
            // managed later from the list.
            builder.setMessage(getString(if ((manager is MerchandisingManager) || (manager is OpportunityManager)) "Είστε βέβαιοι ότι θέλετε να πραγματοποιήσετε έξοδο; Θα χαθούν οι αλλαγές" else "Είστε βέβαιοι ότι θέλετε να πραγματοποιήσετε έξοδο; Το παραστατικό θα αποθηκευτεί σε κατάσταση 'Μη οριστικοποιημένο' και μπορείτε να το διαχειριστείτε από τη λίστα των παραστατικών"))
            builder.setCancelable(false)
            builder.show()
        } else {
            // Unchanged documents leave at once with RESULT_CANCELED.
            setResult(RESULT_CANCELED, Intent())
            if (item == null) {
                super@DocumentScreen.onBackPressed()
            } else {
                super@DocumentScreen.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * While loading, every menu tap is consumed. Home goes through the exit path. Other items
     * first pass the required-field check.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (vm.loading.value == true) {
            return true
        }
        if (item.itemId == android.R.id.home) {
            displayExitMessage(item)
            return true
        } else try {
            // A non-null field means required data is missing: the manager acts on it using the
            // tab layout, and the tap goes no further.
            val field = vm.manager.checkRequiredFields()
            if (field != null) {
                vm.manager.actOnRequiredFieldsMissing(mTabs)
                return true
            }
        } catch (e: Exception) {
            // If the check throws, the error is reported and the item still goes on to the base
            // handling.
            ErrorReporter.reportError(e)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The adapter builds a fragment for each tab from the manager and row, and each new fragment
     * is reported to the manager so it can keep a reference.
     */
    private fun initializeTabs() {
        val adapter = DocumentTabsAdapter(supportFragmentManager, vm.manager, vm.row)
        adapter.setOnFragmentInstantiatedListener(object : DocumentTabsAdapter.FragmentInstantiatedListener {
            override fun fragmentInstantiated(index: Int, fragment: Fragment) {
                vm.manager.onChildFragmentInstantiated(fragment)
            }
        })
        mPager.adapter = adapter
        mTabs.setupWithViewPager(mPager)
        mTabs.addOnTabSelectedListener(this)
        // Changing page hides the soft keyboard for the view that currently has focus.
        mPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                KeyboardUtils.hideKeyboard(this@DocumentScreen, this@DocumentScreen.currentFocus)
            }
        })
        vm.manager.setTabTitles(mTabs)
        // The first selected tab follows this order: the saved tab; then tab 1 when the document
        // can't be edited; then tab 1 for merchandising; then vm.startingTab. For example, with no
        // saved state and a read-only order, tab 1 is chosen.
        val tab = mTabs.getTabAt(mSavedTabIndex)
        if (tab != null) {
            tab.select()
        }
        else if (!vm.manager.canEditDocument()) {
            mTabs.getTabAt(1)?.select()
        } else if (vm.manager is MerchandisingManager) {
            mTabs.getTabAt(1)?.select()
        } else {
            mTabs.getTabAt(vm.startingTab)?.select()
        }
    }

    /**
     * Loads the footer from "layouts/footer.layout" in the directory of the document's own file.
     * The read-only variant is used when the document can't be edited.
     */
    private fun setupFooter() {
        val clvLoader = CustomLayoutViewLoader(this)
        // The footer layout path is built relative to the document file's parent folder, so each
        // document definition can ship its own footer.
        val footerLayoutPath = File(File(vm.document.filePath).parent, "layouts/footer.layout").path
        if (vm.manager.gatherData().getString("CustomerId") != null) {
            val  custId = vm.manager.gatherData().getString("CustomerId")
            findValueDecsByCustomer(custId ?: "")
        }
        vm.row.put("valueDecs",2)

        // The footer is shown only if the loader returns a view. Then it is filled from vm.row and
        // handed to the manager, along with the manager's command listener when there is one.
        val view = if (!vm.manager.canEditDocument()) { clvLoader.createView(footerLayoutPath, "readonly", vm.row) }
            else { clvLoader.createView(footerLayoutPath, vm.row) }

        if (view != null) {
            mFooter.visibility = View.VISIBLE
            mFooter.addView(view)
            clvLoader.updateData(view, vm.row)
            vm.manager.setFooterView(view)
            val commandListener = vm.manager.footerCommandsListener
            if (commandListener != null) {
                view.setCommandListener(commandListener)
            }
        }
    }


    /**
     * Returns the currency's ValueDecs for the customer, or 2. The raw cursor's row count decides
     * whether the same SQL is run again through SingleLineQueryResult to read the integer. Zero
     * rows, several rows or an exception all leave 2.
     */
    private fun findValueDecsByCustomer(custID :String):Int {
        val db = SFA.getDBHelper().readableDatabase
        db.use { database ->
            val sql = "select curr.ValueDecs \n" +
                    " from Customers cust inner join Currencies curr on cust.CurrencyID = curr.CurrencyID \n" +
                    " where cust.CustomerId = '" + custID.replace("'", "''") + "'"
            // Default of 2 decimals for when the lookup finds no single row or fails.
            var ret = 2
            try {
                val cursor = database.rawQuery(sql, null)
                cursor.use { _ ->
                    if (cursor.count == 1) {
                        val result: SingleLineQueryResult = SingleLineQueryResult().executeQuery(sql)
                        ret = result.getInt()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ret
        }
    }


    /**
     * Fills the totals bar from the header row, showing "0" for every missing value. The payable
     * amount is preferred over TotalValue. The view is then handed to the manager.
     */
    private fun setupDocumentTotals() {
        val quants = vm.row.getString("TotalQuantity")
        mTotals.setQuantityText(if ((quants == null)) "0" else quants)
        mTotals.setQuantityValues(HashMap())

        val nets = vm.row.getString("TotAftDiscNetValue")
        mTotals.setNetTotalText(if ((nets == null)) "0" else nets)

        val discount = vm.row.getString("TotalDiscountValue")
        mTotals.setDiscountTotalText(if ((discount== null)) "0" else discount)

        val grossValue = vm.row.getString("TotalGrossValue")
        mTotals.setGrossTotalText(if ((grossValue== null)) "0" else grossValue)

        // Payable wins when present. Otherwise TotalValue is used, and "0" when both are missing.
        val totalValue = vm.row.getString("Payable") ?: vm.row.getString("TotalValue")
        mTotals.setTotalText(if ((totalValue== null)) "0" else totalValue)

        val vat = vm.row.getString("TotAftDiscVATValue")
        mTotals.setVatTotalText(if ((vat== null)) "0" else vat)

        val ecNets = vm.row.getString("TotalExtraChargesValue")
        mTotals.setExtraChargesText(if ((ecNets== null)) "0" else ecNets)

        val ecVats = vm.row.getString("TotalExtraChargesVATValue")
        mTotals.setExtraChargesVATText(if ((ecVats== null)) "0" else ecVats)

        val taxes = vm.row.getString("TotalTaxValue")
        mTotals.setTaxesText(if ((taxes== null)) "0" else taxes)

        val taxVats = vm.row.getString("TotalTaxVATValue")
        mTotals.setTaxesVATText(if ((taxVats== null)) "0" else taxVats)

        mTotals.setVatValues(HashMap())
        // From here on the manager holds the totals view, and these first values came from vm.row.
        vm.manager.setTotalsView(mTotals)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the storage permission request for saving the order PDF is forwarded, and only
            // when the manager is an OrderManager.
            OrderManager.EXTERNAL_STORAGE_SAVE_ORDERPDFFILE -> (vm.manager as? OrderManager)?.onRequestPermissionsResult(requestCode, grantResults, this)
        }
    }

    /**
     * Inflates the menu, then captures the special items and applies the status rules.
     * setupMenuItems must run after inflation, because it looks up the inflated items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        inflateScreenActions(vm.document.actions, menu)
        setupMenuItems()
        updateActionVisibility(vm.manager.recordStatus)
        return true
    }

    /**
     * Only actions with a command, or group actions, are looked at. The commercial-policy item
     * gets the visibility stored by setVisibilityOfCommercialPolicyMenuItem, because that call may
     * come before the menu exists.
     */
    private fun setupMenuItems() {
        val actions = vm.document.actions.filter { !it.command.isNullOrBlank() || (it.commandType == "group") }
        for (action in actions) {
            if (action.command == "COMMERCIAL_POLICY") {
                mComPolMenuItem = getMenuItemFromAction(action)?.menuItem
                mComPolMenuItem?.isVisible = mComPolMenuItemInitialVisibility
                continue
            }
            // Collection items are collected on every menu creation and appended to
            // mCollMenuItems, which is never cleared here.
            if (action.actionName?.contains("Collection", true) == true) {
                getMenuItemFromAction(action)?.menuItem?.let { mCollMenuItems.add(it) }
            }
        }
    }

    /**
     * Decides whether an action's showOn bit mask allows it in the current state. Bits: 0x01
     * draft, 0x02 calculated, 0x04 pending, 0x08 final, 0x10 status value ≥ 6, 0x20 offline final,
     * 0x40 deliverable. For example, showOn 0x0A shows on calculated, non-pending drafts and on
     * final documents.
     */
    private fun getActionVisibility(status: RecordStatus, showOn: Byte): Boolean {
        // A status whose value is 6 or more sets isNotLocal, which enables the 0x10 bit.
        val isNotLocal = status.value >= 6
        val isDeliverable = (vm.manager as? OrderManager)?.isDeliverable() == true
        val isFinal = (status == RecordStatus.FINAL) || (status == RecordStatus.SUBMITTED) || (status == RecordStatus.OFFLINE_FINAL)
        val calculated = vm.manager.documentIsCalculated()
        val isPending = status == RecordStatus.PENDING
        val isOfflineFinal = status == RecordStatus.OFFLINE_FINAL
        // Each test ORs in a bit and compares with showOn, which is true only if that bit is
        // already set. The draft-state bits 0x01, 0x02 and 0x04 exclude each other, while the
        // status-wide bits 0x08–0x40 can add to them.
        return (isDeliverable && ((showOn or 0x40.toByte()) == showOn)) ||
                (isOfflineFinal && (showOn or 0x20.toByte()) == showOn) ||
                (isFinal && (showOn or 0x08.toByte()) == showOn) ||
                (!isFinal && calculated && !isPending && ((showOn or 0x02.toByte()) == showOn)) ||
                (!isFinal && isPending && ((showOn or 0x04.toByte()) == showOn)) ||
                (!isFinal && !isPending && !calculated && ((showOn or 0x01.toByte()) == showOn)) ||
                (isNotLocal && ((showOn or 0x10.toByte()) == showOn))
    }

    /**
     * Public entry point that recomputes visibility outside multi-select mode.
     */
    fun updateActionVisibility(status: RecordStatus) {
        updateActionVisibility(status, false)
    }

    /**
     * Recomputes every menu item's visibility from the action's row-based rule, its showOn bits,
     * multi-select mode, and the collection and commercial-policy rules. Each run also empties
     * disabledActions.
     */
    private fun updateActionVisibility(status: RecordStatus, isMultiSelect: Boolean) {
        disabledActions.clear()
        val row = vm.manager.gatherData()
        vm.document.actions.forEach { action ->
            val detected = getMenuItemFromAction(action)
            if (detected != null) {
                // An item is visible only when the action's calculatedVisibility on the gathered
                // row and its showOn bits both allow it.
                detected.menuItem.isVisible = detected.action.calculatedVisibility(row).let {
                        it && getActionVisibility(status, detected.action.showOn)
                }
                // Sub-actions use the parent's row-based visibility but their own showOn bits.
                action.subActions.forEach {
                    it.visible = detected.action.calculatedVisibility(row) && getActionVisibility(status, it.showOn)
                }
                // With hideOnMultiSelection true the item shows only outside multi-select; with
                // false only during it, as toggleMultiSelectionActions does on the other screens.
                detected.menuItem.isVisible = detected.menuItem.isVisible && (isMultiSelect != detected.action.hideOnMultiSelection)
            }
        }
        // Collection items are hidden after the loop when the row has no FinDocumentId, which
        // overrides whatever the loop decided.
        if (vm.row.getString("FinDocumentId").isNullOrBlank()) {
            mCollMenuItems.forEach {
                it.isVisible = false
            }
        }

        // The commercial-policy icon shows the flash-on icon before calculation and flash-off
        // after it, tinted with colorOnPrimary.
        mComPolMenuItem?.let {
            if (!vm.manager.documentIsCalculated()) {
                it.setIcon(R.drawable.ic_flash_on)
            } else {
                it.setIcon(R.drawable.ic_flash_off)
            }
            MenuItemCompat.setIconTintList(it,
                ColorStateList.valueOf(getAttrColor(R.attr.colorOnPrimary)))
        }
    }

    /**
     * Menu taps are tried in this order: base class, submenu, manager, then the matching context
     * action. Visibility is refreshed first, so disabledActions is empty again before the action
     * runs.
     */
    override fun executeMenuAction(itemID: Int, data: CursorRow?, vararg params: String): Boolean {
        if (super.executeMenuAction(itemID, data, *params)) {
            return true
        }

        updateActionVisibility(vm.manager.recordStatus)

        // Group actions that open a submenu stop here.
        if (checkShowSubmenu(itemID, vm.document.actions)) {
            return true
        } else {
            // The manager gets the first chance at the item id, with the tab layout.
            if (vm.manager.onMenuAction(itemID, mTabs)) {
                return true
            } else {

                val actions = vm.document.actions
                // Sub-actions and top-level actions are searched together, and union drops
                // duplicates. Only actions with a non-blank command can match the id.
                val toSearch = actions.flatMap { it.subActions }.union(actions).toList()
                val action = toSearch.find {
                    it.id == itemID && it.command.isNullOrBlank().not()
                }
                if (action != null) {
                    return executeContextAction(action)
                }
                return false
            }
        }
    }

    /**
     * Runs a menu action by its command string. Actions marked requiredSave first save the
     * editable document and stop unless saveTemp returns 1. For example, a result of 0 shows the
     * save-problem message with "(0)" and returns false.
     */
    fun executeContextAction(action: ContextAction): Boolean {
        try {
            // Read-only documents skip the temporary save even when the action requires it.
            if (action.requiredSave && vm.manager.canEditDocument()) {
                val save = vm.manager.saveTemp()
                if (save != 1) {
                    val message = vm.getString("Πρόβλημα κατά την αποθήκευση του παραστατικού") + " (" + save + ")"
                    showSnackBar(message)
                    return false
                }
            }
            // A disabled action is consumed without effect, so a second SAVE tap does nothing
            // while the first is still pending.
            if (disabledActions.contains(action)) {
                return true
            }
            // Each known command calls the view model or manager and returns true. Any other
            // command goes to vm.executeCommand.
            when (action.command) {
                "COMMERCIAL_POLICY" -> {
                    vm.cancelQuickSearch(null)
                    vm.callCommercialPolicy()
                    return true
                }
                "SEND" -> {
                    vm.sendFinDocumentData()
                    return true
                }
                "FINANCIAL_DATA" -> {
                    val row = vm.manager.gatherData(false)
                    vm.showFinancialData(row)
                    return true
                }
                "PENDING" -> {
                    vm.manager.performSave(this, true, true, false)
                    vm.cancelQuickSearch(null)
                    return true
                }
                "SAVE" -> {
                    // SAVE disables itself right after starting, so it can't run twice until
                    // disabledActions is cleared.
                    vm.saveDocument(this, action)
                    vm.cancelQuickSearch(null)
                    disabledActions.add(action)
                    return true
                }
                "DELETE" -> {
                    // The document is deleted and the screen closes without setting a result.
                    vm.manager.deleteDocument()
                    finish()
                    return true
                }
                "PRINT" -> {
                    vm.print(action)
                    return true
                }
                "TOGGLE_IMAGES" -> {
                    vm.manager.toggleImageState()
                    return true
                }
                "TOGGLE_KEYBOARD" -> {
                    // Without a keyboard handler the action is consumed without effect. Otherwise
                    // the overlay keyboard flips between VISIBLE and GONE.
                    val keyboardHandler = vm.manager.keyboardHandler ?: return true
                    if (keyboardHandler.keyboardVisibility == View.VISIBLE) {
                        keyboardHandler.keyboardVisibility = View.GONE

                        return true
                    }
                    keyboardHandler.keyboardVisibility = View.VISIBLE

                    return true
                }
                "RELATED_DOCUMENTS" -> {
                    val relatedId = action.getParamValue("relatedId")
                    val entity = action.getParamValue("entity")
                    vm.getRelatedDocuments(relatedId, entity)
                    return true
                }
                "PRINT_DOCUMENT" -> {
                    vm.print(action)
                    return true
                }
                "SCAN_BARCODE" -> {
                    requestBarcode(action.actionName, true)
                    return true
                }
                "QUICK_SEARCH" -> {
                    vm.showQuickSearch(action)
                    return true
                }
                "COMPLETE_DELIVERY" -> {
                    vm.completeDelivery()
                    return true
                }
                "SELECT_DEFAULT_ITEM_INSERTION" -> {
                    vm.executeDefaultItemPickAction()
                    return true
                }
                "ADD_CUSTOM_ITEM" -> {
                    (vm.manager as? OpportunityManager)?.addCustomItem()
                    mTabs.getTabAt(1)?.select()
                    return true
                }
                "OPEN_PDF_CATALOGUE" -> {
                    vm.openPdfCatalogue(action)
                    return true
                }
                "SHOW_OPEN_DOCS" -> {
                    vm.showOpenDocuments(null)
                    return true
                }
                "DOCUMENT_OFFICIAL" -> {
                    vm.officialDocAction(action)
                    return true
                }
                "DOCUMENT_LOCAL" -> {
                    vm.localDocAction(action)
                    return true
                }
                "INSIGHTS" -> {
                    vm.showInsights(action, vm.manager.gatherData())
                    return true
                }
                "PLAN_FROM_SELVES" -> {
                    val intent = Intent(this, PlanFromShelvesActivity::class.java)
                    // The selection job is created first because its id is read right after, both
                    // as the extra and as the request code. That code is not a POS or collection
                    // code, so the result reaches the manager's onResult and then tab 1 is
                    // selected.
                    vm.manager.itemSelectionHandler.createSelectionJob()
                    intent.putExtra("PARAM_SELECTION_JOB_ID", vm.manager.itemSelectionHandler.job.id)
                    intent.putExtra("category", "category1")
                    startActivityForResult(intent, vm.manager.itemSelectionHandler.job.id)
                    return true
                }
                "FIELDS_VIEW" -> {
                    vm.manager.displayHeaderUDFDialog(action)
                    return true
                }
                "DOC_CONFIRM" -> {
                   vm.openSelectDocumentSignDialog(action)
                    return true
                }
                "MULTI_SELECTION" -> {
                    val mgr = vm.manager as? OrderManager
                    mgr?.setMultiSelect(true)
                    return true
                }
                "CANCEL_MULTI_SELECTION" -> {
                    val mgr = vm.manager as? OrderManager
                    mgr?.setMultiSelect(false)
                    return true
                }
                "CANCEL_DOCUMENT" -> {
                    vm.cancelDocument()
                    return true
                }
                "LOAD_QTY_FROM_HISTORY" -> {
                    val mgr = vm.manager
                    if (mgr is MerchandisingManager) {
                        mgr.loadQuantitiesFromHistory(this)
                    }
                    return true
                }
                "MULTI_DISCOUNT" -> {
                    val mgr = vm.manager as? OrderManager
                    mgr?.showMultiDiscountDialog()
                    return true
                }
                "DISPLAY_HEADER_DISCOUNTS" -> {
                    (vm.manager as? OrderManager)?.displayHeaderDiscounts()
                    return true
                }
                else -> {
                    // Commands with no case here go to the view model's generic command execution.
                    vm.executeCommand(action)
                    return true
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught. It returns false, so the tap reports as not handled.
            e.printStackTrace()
            return false
        }
    }

    /**
     * Both sides of each comparison go through flatten, so matching uses the same transform on the
     * received valueType and on the constants. A null valueType does nothing, and an unknown one
     * shows a warning naming it.
     */
    override fun executeCustomViewCommand(command: CustomViewCommandDefinition, data: CursorRow?) {
        command.valueType?.flatten()?.let {
            when (it) {
                "addPayment".flatten() -> {
                    vm.addPayment(data)
                }
                "voidPayment".flatten() -> {
                    vm.voidPayment(data)
                }
                "refundPayment".flatten() -> {
                    vm.refundPayment(data)
                }
                "setFastComPolicy".flatten() -> {
                    vm.setFastComPolicy(data)
                }
                else -> {
                    vm.showWarning("Μη έγκυρος τύπος τιμής που λήφθηκε %s", false, it)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // All three POS request codes share one handler. The view model works out the flow
            // from resultCode and the returned data.
            POS_PAY_ID, POS_VOID_ID, POS_REFUND_ID -> {
                vm.posResult(resultCode, data)
            }
            // Request code COLLECTION_JOB_ID (1192) is handed to the collection result. Any other
            // unmatched code goes to the manager and then selects tab 1.
            DocumentViewModel.COLLECTION_JOB_ID -> {
               vm.finishedCollection(this, requestCode, resultCode)
            }
            else -> {
                vm.manager.onResult(requestCode, resultCode)
                mTabs.getTabAt(1)?.select()
            }
        }
    }

    override fun getCommandActions(): ArrayList<ContextAction> {
        return vm.document.actions
    }

    /**
     * Called once the overlay keyboard set up in setUpListeners is ready, so the manager can route
     * key input.
     */
    override fun onKeyboardReady(overlayKeyboard: OverlayKeyboard) {
        vm.manager.bindKeyboard(overlayKeyboard)
    }

    /**
     * Tab changes are passed to the manager by position. Unselect and reselect are ignored.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        vm.manager.onTabSelected(tab.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}


    /**
     * Applies a quick-search state. The bar animates only when visibility actually changes, and
     * the tags, hint and toggle icon are reapplied on every state.
     */
    private fun updateQuickSearchState(state: QuickSearchState?) {
        if (state == null) return

        // Showing slides the bar down and focuses the text field for immediate typing or scanning.
        if (state.visible && (quickSearchView.visibility == View.GONE)) {
            quickSearchView.visibility = View.VISIBLE
            quickSearchView.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down))
            quickSearchText.editText?.requestFocus()
        } else if (!state.visible && (quickSearchView.visibility == View.VISIBLE)) {
            // Hiding also hides the results list and the keyboard and clears the stored action,
            // column and hint.
            quickSearchView.visibility = View.GONE
            quickSearchView.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.slide_up))
            quickSearchResults.visibility = View.GONE
            hideKeyboard()
            quickSearchView.tag = null
            quickSearchToggle.tag = null
            quickSearchText.hint = ""
        }
        // The tags always follow the state, so a hidden state leaves them null. quickSearchFor
        // then sends null action and column.
        quickSearchView.tag = if (state.visible) state.actionName else null
        quickSearchToggle.tag = if (state.visible) state.column else null
        quickSearchText.hint = state.title
        // An icon id of zero or less hides the toggle button completely.
        if (state.icon <= 0) {
            quickSearchToggle.visibility = View.GONE
        } else {
            quickSearchToggle.visibility = View.VISIBLE
            quickSearchToggle.setIcon(getDrawableResource(state.icon))
        }
    }

    /**
     * Non-empty results get a new adapter that reports selection to this screen. Null or empty
     * results remove the old adapter's listeners and hide the list.
     */
    private fun updateQuickSearchResults(results: QuickSearchResults?) {
        if ((results != null) && results.data.isNotEmpty()) {
            val adapter = CustomViewAdapter(this, MapCursor(results.data),
                results.layout, null, null, false, "QuantityUnit1")
            adapter.addSelectionListener(this)
            quickSearchResults.adapter = adapter
            // The searched barcode is kept in the list's tag, and onItemSelected passes it on as
            // the source id.
            quickSearchResults.tag = results.barcodeSearched
            quickSearchResults.visibility = View.VISIBLE
        } else {
            (quickSearchResults.adapter as? CustomViewAdapter)?.clearSelectionListeners()
            // The old adapter's listeners are removed before it is dropped, so it can no longer
            // call back into this screen.
            quickSearchResults.adapter = null
            quickSearchResults.visibility = View.GONE
        }
    }

    /**
     * Selects all the text so the next scan or typed entry replaces it, hides the keyboard, and
     * searches with the action and column stored in the tags.
     */
    private fun quickSearchFor(editText: EditText?) {
        editText?.setSelection(0, editText.text.toString().length)
        hideKeyboard()
        val actionName = quickSearchView.tag as? String
        val column = quickSearchToggle.tag as? String
        vm.quickSearchFor(actionName, column, editText?.text.toString())
    }

    override fun onItemSelected(data: CursorRow?, keyColumn: String?, itemKey: String?) {
        // The source id is the barcode stored on the results list by updateQuickSearchResults.
        val sourceId = (quickSearchResults.tag as? String)
        vm.itemSelected(data, sourceId)
    }

    override fun onItemDeselected(data: CursorRow?, keyColumn: String?, itemKey: String?) {

    }


    override fun onItemLongPressed(data: CursorRow?, point: PointF?, keyColumn: String?, itemKey: String?) {

    }

    override fun onNoSelection() {

    }

    /**
     * While loading, the progress view shows and every item in menuItemActions is disabled. A null
     * value counts as not loading.
     */
    private fun updateLoading(loading: Boolean?) {
        mLoading.visibility = if (loading == true) View.VISIBLE else View.GONE
        menuItemActions.forEach {
            it.menuItem.isEnabled = (loading != true)
        }
    }

    /**
     * Keeps at most one OrderSaveDialog, found by tag. A null state dismisses it, and any other
     * state reuses or creates the dialog and sets its current type.
     */
    private fun updateSaveDialogState(state: SaveDialogState?) {
        var frag = supportFragmentManager.findFragmentByTag("OrderSaveDialog") as? OrderSaveDialog
        if (state == null) {
            frag?.dismiss()
        } else {
            if (frag == null) {
                frag = OrderSaveDialog.newInstance()
                frag.show(supportFragmentManager, "OrderSaveDialog")
            }
            frag.setCurrentType(state.type)
        }
    }

    /**
     * Stores the visibility for menus created later in setupMenuItems and applies it at once if
     * the item already exists.
     */
    fun setVisibilityOfCommercialPolicyMenuItem(visible: Boolean) {
        mComPolMenuItemInitialVisibility = visible
        mComPolMenuItem?.isVisible = visible
    }

    /**
     * Fields come from the manager's details view. Any exception while reaching them gives an
     * empty CursorRow.
     */
    override val screenFieldsData: CursorRow
        get() {
            return try {
                vm.manager.detailsFragment.detailView.screenFields
            } catch (e: Exception) {
                CursorRow()
            }
        }

    /**
     * Permission results go to the manager's details fragment, when one exists.
     */
    override fun gotPermission(code: Int, sourceId: String?, permission: String, received: Boolean) {
        vm.manager.detailsFragment?.gotPermission(code, sourceId, permission, received)
    }

    override fun onTextCancel() {

    }

    /**
     * The edited text is used as the cancellation reason. onTextCancel does nothing.
     */
    override fun onTextEdited(newText: String) {
        vm.cancelDocument(newText)
    }

    /**
     * Cancelling the save dialog is reported to the view model.
     */
    override fun onSaveDialogCancelled() {
        vm.saveCancelled()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // After a configuration change an open documents dialog is dismissed and then rebuilt from
        // the old instance through OpenDocumentsDialog.recreate.
        val curDialog = supportFragmentManager.findFragmentByTag("open_documents_dialog") as? OpenDocumentsDialog
        curDialog?.let {
            it.dismiss()
            OpenDocumentsDialog.recreate(supportFragmentManager, it)
        }
    }
}
