/*
 * Runs the screen for a sales opportunity document: a header of detail widgets on tab 0 and a list
 * of item lines on tab 1, backed by the store and the adapter. The first full calculation runs
 * once both the details and the item list report ready. After that, header edits can look up a
 * payment term and recalculate, and line edits recalculate that line and re-sum the header total.
 * Saving gathers the header, writes the ACTIVITIES row, replaces every SalesItems row and, when
 * status or owner changed, adds an ActivityHistory row, all in one transaction. Status classes 3
 * and 5 lock editing, allow only a final save and mark the screen to close after saving.
 */
package gr.dorbeno.sfa.documents.opportunities

import android.view.View
import androidx.lifecycle.viewModelScope
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.SqlCommand
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.DocumentCloseInfo
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.fastinput.FastInputHandler
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionJob
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.store.ChangeType
import java.math.BigDecimal
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A new OpportunityChecker is handed to the base class, and checkDocumentValidForSave later casts
 * checker back to that type to run the opportunity-specific checks.
 */
class OpportunityManager(activity: DocumentScreen,
                         command: NewDocumentCommand,
                         contextRow: CursorRow,
                         vm: DocumentViewModel,
                         translator: Translator) : DocumentManager(activity, command, contextRow, vm, OpportunityChecker(), translator) {

    // *********************************************************************************************
    // region Fields...

    private var closeOnEnd = false
    /**
     * Last line number handed out. New lines pre-increment it, so after loading lines numbered 1,
     * 2 and 5 the next added line gets 6.
     */
    private var currentLineNum = 0

    /**
     * One handler for the document's lifetime; it is set up only when editing is allowed, and
     * bindKeyboard gives it the overlay keyboard.
     */
    private val fastInputHandler = FastInputHandler(activity)

    /**
     * Created at construction with the list key, so getListKey must already return its constant
     * here.
     */
    private val calculator = OpportunityCalculator(getListKey(), vm.repository)

    /**
     * The two ready flags may arrive in either order; whichever callback comes second triggers the
     * first calculateAll.
     */
    private var detailsReady = false
    private var listReady = false
    /**
     * Guards the initial calculateAll so it runs at most once, even if either ready callback fires
     * again.
     */
    private var initialized = false

    init {
        // Requests a location through SFAApplication and ignores both values passed to the
        // callback; the coordinates saved later come from DataBindingResolver.
        SFAApplication.getLocation { _, _ -> }
    }

    // endregion
    // *********************************************************************************************
    // region Overrides...

    override fun setTabTitles(tabLayout: TabLayout?) {

        // Tab 0 holds the header details and tab 1 the item lines; onTabSelected hides the
        // fast-input keyboard when tab 0 is picked.
        tabLayout?.getTabAt(0)?.text = getString("Λεπτομέρειες")
        tabLayout?.getTabAt(1)?.text = getString("Είδη")
    }

    override fun getShouldCloseOnEnd(): Boolean {
        // False until a save of a status class 3 or 5 document commits.
        return closeOnEnd
    }


    override fun getDocumentCloseInfo(): DocumentCloseInfo {
        // Reads the live widget, not the saved context row, so the prompt reflects a status the
        // user has just picked.
        val statusWidget = getWidget("StatusClassId")
        // Non-numeric or missing values become null. For example "5" gives 5, while "" or an
        // absent widget gives null.
        val statusClass = statusWidget?.value?.toString()?.toIntOrNull()

        @Suppress("UNUSED_VARIABLE")
        return when (statusClass) {
            // Statuses 3 and 5 lock the document once saved, so closing asks for confirmation with
            // a yes action and a cancel action.
            3, 5 -> {
                val message = getString("Η κατάσταση που επιλέξατε θα κλειδώσει την ευκαιρία πώλησης\n" +
                                                "Θέλετε να συνεχίσετε;")
                val action1 = getString("Ναι")
                val action2 = getString("Ακύρωση")

                // Uses the message, the yes action and the cancel action; the remaining action
                // slot is null.
                DocumentCloseInfo(true, true, message, action1, null, action2)
            }

            // Reached when the widget is missing or its value is not an integer; only a close
            // action is offered with the error text.
            null -> {
                val message = getString("Λάθος παράμετρος κατάστασης ή δεν βρέθηκε η παράμετρος κατάστασης")
                val action2 = getString("Κλείσιμο")

                DocumentCloseInfo(true, true, message, null, null, action2)
            }

            else -> {
                // Any other status closes without a prompt.
                DocumentCloseInfo(false)
            }
        }
    }

    override fun onDetailsReady() {
        super.onDetailsReady()
        // Marks the details side ready; the initial calculation waits for the item list as well.
        detailsReady = true
        if (listReady && !initialized) {
            calculateAll()
            initialized = true
        }
    }

    override fun onItemsListReady() {
        super.onItemsListReady()
        // Mirror of onDetailsReady; the same pair of checks ensures the initial calculation starts
        // after both sides exist.
        listReady = true
        if (detailsReady && !initialized) {
            calculateAll()
            initialized = true
        }
    }

    override fun setupFastInputHandler() {
        // Fast input needs both the list command's flag and an editable document; mLoadedState may
        // carry saved fast-input state to restore.
        if (mListCommand?.fastInputEnabled == true && canEditDocument()) {
            fastInputHandler.setup(adapter, mLoadedState?.fastInputState)
        }
    }

    override fun saveTemp(): Int {
        // A temporary save never finalizes, so for status class 3 or 5 it returns RESULT_CANCELLED
        // without writing anything.
        return saveToDatabase(false)
    }

    override fun deleteDocument() {

        TODO("Not yet implemented")
    }

    override fun bindKeyboard(keyboard: OverlayKeyboard?) {
        super.bindKeyboard(keyboard)

        // The keyboard is always handed to the handler but kept hidden while the document is
        // locked.
        fastInputHandler.setKeyboard(keyboard)
        if (!canEditDocument()) fastInputHandler.setKeyboardVisibility(View.GONE)
    }

    override fun getKeyboardHandler(): FastInputHandler? {
        // Returning null when the document is locked means no fast-input handler is offered for
        // keyboard input.
        return if (canEditDocument()) {
            fastInputHandler
        } else {
            null
        }
    }

    override fun onAfterItemsLoaded() {
        super.onAfterItemsLoaded()

        // Lines without a LineNum are skipped by mapNotNull rather than counted as 0.
        val lineNums: List<Int>? = store?.getStoredItems(true)
            ?.mapNotNull { it.data?.getInt("LineNum") }
        // The highest stored line number seeds the counter; with no lines, or no store, it starts
        // from 0 so the first new line gets 1.
        currentLineNum = lineNums?.maxOrNull() ?: 0
    }

    override fun onTabSelected(position: Int) {
        super.onTabSelected(position)

        // auto hide fastinput when tab 0 is selected
        if (position == 0) {
            // Only hides the keyboard; nothing here shows it again when tab 1 is chosen.
            fastInputHandler.setKeyboardVisibility(View.GONE)
        }
    }

    override fun onValueChanged(widget: DetailItemWidget?, name: String?, value: String?) {
        // Locked documents ignore value changes entirely, including the base class handling.
        if (!canEditDocument()) return
        super.onValueChanged(widget, name, value)

        LogCat.log { "onValueChanged: $name = $value, widget: $widget" }


        // Loading is turned on before the coroutine starts and turned off in its finally, so it
        // clears even when a lookup or calculation throws.
        mVm.setLoading(true)
        // Runs on a background dispatcher; doCalculateAll switches to Main itself for adapter and
        // header updates.
        mVm.viewModelScope.launch(Dispatchers.Default) {
            try {
                var paymentChanged = false
                // Names arrive as bindings such as "{{AccountId}}". A change of account or
                // activity type may refill the payment term, and a refill also requires
                // recalculation.
                if (name?.withIn(arrayOf("{{AccountId}}", "{{ActivityTypeId}}"), true) == true) {
                    paymentChanged = doUpdatePaymentTerms()
                }
                // Site and payment term changes always recalculate. An account change recalculates
                // only when doUpdatePaymentTerms actually set a new term.
                if (name?.withIn(arrayOf("{{CustomerSiteId}}", "{{CompanySiteId}}", "{{PaymentTermId}}"), true) == true || paymentChanged) {
                    doCalculateAll()
                }
            } catch (t: Throwable) {
                // Errors from the lookup or the calculation are reported through the view model
                // instead of crashing the coroutine.
                mVm.reportError(t)
            } finally {
                mVm.setLoading(false)
            }
        }
    }

    override fun onDataChanged(changeType: ChangeType?, data: StoreItemData?) {
        // A locked document ignores store changes, so no line recalculation or undo snackbar
        // happens.
        if (!canEditDocument()) return
        super.onDataChanged(changeType, data)

        // The header becomes read-only as soon as the store holds a line and editable again when
        // it is empty; a null store counts as empty.
        setHeaderReadOnlyMode(if (store?.itemsSize ?: 0 != 0) true else false)

        LogCat.log { "onDataChanged: $changeType, $data" }

        // recalculate and update header and footer
        if (changeType == ChangeType.CHANGE && data != null) {
            try {
                calculator.calculateLine(mVm.getApplication(), mDocumentID, data)

                // The line's own valueDecs sets the rounding of the header sum; for example "3"
                // gives 3 decimals, and a missing or non-numeric value gives 2.
                val decs: Int = data.get("valueDecs")?.toString()?.toIntOrNull() ?: 2
                updateHeader(decs)
            } catch (t: Throwable) {
                mVm.reportError(t)
            }
        }

        // show undo delete snackbar if we delete
        if (changeType == ChangeType.DELETE && data != null) {
            // The snackbar is shown first. The line's database rows are deleted later, only when
            // the snackbar closes without undo.
            showUndoDelete(data)

            try {
                // The deleted line's data is still passed to the calculator before the header
                // total is re-summed over the remaining lines.
                calculator.calculateLine(mVm.getApplication(), mDocumentID, data)

                val decs: Int = data.get("valueDecs")?.toString()?.toIntOrNull() ?: 2
                updateHeader(decs)
            } catch (t: Throwable) {
                mVm.reportError(t)
            }
        }
    }

    override fun processSelection(job: ItemSelectionJob?) {
        // resultItems are the lines the user picked in the item selection screen.
        val selection = job?.resultItems

        // An empty or missing selection only warns and returns early, so neither
        // setSelectionJobDone nor the base processSelection runs.
        if (job == null || selection == null || selection.isEmpty()) {
            mVm.showWarning("Καμμία επιλογή")

            return
        }
        try {
            // This local store shadows the class property and is read through the adapter.
            val store = adapter?.store
            // Numbering restarts when the list is empty, so with currentLineNum at 7 and no lines
            // the next added line gets 1.
            if (store?.itemsSize == 0) currentLineNum = 0
            var counter = 0

            for (item in selection) {
                // Works on a copy so the selection result is not changed by the fields put below.
                val row = item.data.copy()

                // Each added line gets a fresh random key, which is the list key used by the
                // calculator, save and undo.
                row.put("CrmSalesItemId", UUID.randomUUID())
                row.put("ActivityId", mDocumentID)

                // Pre-increment keeps LineNum unique and ascending within this document session.
                row.put("LineNum", ++currentLineNum)
                // Starts at quantity 1; setQuantity below then applies the quantity picked in the
                // selection.
                row.put("ItemQty", BigDecimal.ONE)
                row.put("TotalAmount", BigDecimal.ZERO)
                row.put("DiscPct", BigDecimal.ZERO)
                row.put("DiscAmount", BigDecimal.ZERO)
                row.put("IsActive", 1)
                row.put("SystemDiscounts", BigDecimal.ZERO)
                row.put("Notes", "")

                // Lines are added to the adapter first, then their quantity is set through the
                // store.
                adapter?.addItem(row, false)
                store?.setQuantity(row, item.quantity, false)

                // Counts only lines added before any failure, so the message reports the real
                // number added.
                counter++
            }
            mVm.showWarning("Προστέθηκαν %s νέα προϊόντα", false, counter.toString())
        } catch (t: Throwable) {
            mVm.reportError(t)
        } finally {
            // The totals are recalculated even when adding lines failed partway, so the lines
            // already added still get their values. The temporary save runs after that.
            calculateAll { saveToDatabase(false) }
        }

        // Reached whether or not adding failed, because errors are caught above; the selection job
        // is always closed here for a non-empty selection.
        setSelectionJobDone(job);
        super.processSelection(job)
    }

    override fun checkDocumentValidForSave(finalize: Boolean, calcButtonPressed: Boolean): Boolean {
        // Base validation runs first; its failure skips all opportunity checks.
        if (!super.checkDocumentValidForSave(finalize, calcButtonPressed)) return false

        // A checker of another type fails validation silently, with no warning shown.
        val opportunityChecker = checker as? OpportunityChecker ?: return false
        // All four checks read the same gathered header data; only the description check reads the
        // store instead.
        val docData = gatherData()

        // Σε περίπτωση που δεν έχει δωθεί πιθανή ημερομηνία
        if (!opportunityChecker.hasPossibleWinDate(docData)) {
            mVm.showWarning("Μη αποδεκτή πιθανή ημερομηνία")

            return false
        }
        // Σε περίπτωση που η πιθανή ημερομηνία είναι πριν την ημερομηνία εκκίνησης
        if (!opportunityChecker.hasValidPossibleWinDate(docData)) {
            mVm.showWarning("Η πιθανή ημερομηνία πρέπει να είναι μετά την ημερομηνία εκκίνησης");

            return false
        }
        // Σε περίπτωση που δεν έχει δωθεί έγκυρη κατάσταση
        if (opportunityChecker.hasInvalidStatus(docData)) {
            mVm.showWarning("Λάθος παράμετρος κατάστασης ή δεν βρέθηκε η παράμετρος κατάστασης")

            return false
        }
        // Σε περίπτωση που κάποιο είδος δεν έχει περιγραφή
        if (opportunityChecker.hasBlankItemDescription(store)) {
            mVm.showWarning("Παρακαλώ συμπληρώστε μια περιγραφή για το είδος")

            return false
        }

        return true
    }

    /**
     * Returns RESULT_CANCELLED for a non-final save of a locked status, -3 on any exception, and
     * RESULT_SUCCESS once all statements commit.
     */
    override fun saveToDatabase(finalize: Boolean): Int {
        try {
            val docData: CursorRow = gatherData()
            // The status used for the save comes from gathered data, while canEditDocument and
            // getDocumentCloseInfo read the widget.
            val statusClass: Int? = docData.get("StatusClassId")?.toString()?.toIntOrNull()

            // Example: pressing a temporary save with status class 3 returns RESULT_CANCELLED and
            // writes nothing, so a locking status is only stored by a final save.
            if ((statusClass == 3 || statusClass == 5) && !finalize) {
                return DocumentManager.RESULT_CANCELLED
            }

            // One local timestamp without a zone is used for both a defaulted ActualFinish and the
            // history ChangedDate, so the two match.
            val currentDate = DateTimeUtils.formatDate(Calendar.getInstance(), "yyyy-MM-dd'T'HH:mm:ss")

            val queries: MutableList<SqlCommand> = ArrayList()

            // A missing or non-numeric RecordStatus counts as NEW.
            val recordStatus = docData.getString("RecordStatus")?.toIntOrNull()
                ?: RecordStatus.NEW.getValue()

            // Each @Name placeholder is bound by name from crmActivity below. Adding a column
            // means adding it to both lists and setting its parameter.
            val activityQuery = """
 INSERT OR REPLACE INTO ACTIVITIES (
                                          ActivityId,
                                          ActivityTypeId,
                                          CreatorId,
                                          OwnerId,
                                          AccountId,
                                          AccountAddressId,
                                          Subject,
                                          Description,
                                          ContactPersonId,
                                          CreatedDate,
                                          StartDate,
                                          FinishDate,
                                          StatusId,
                                          StatusClassId,
                                          Latitude,
                                          Longitude,
                                          Notes,
                                          Priority,
                                          CompanyId,
                                          CompanySiteId,
                                          WarehouseId,
                                          OriginActivityId,
                                          RecordStatus,
                                          CancelReasonId,
                                          CancelOtherInfo,
                                          WinPossibility,
                                          PossibleWinDate,
                                          ActualStart,
                                          ActualFinish,
                                          CurrencyId,
                                          PaymentTermId,
                                          ComEntryTypeId,
                                          WorkShiftId,
                                          StringField1,
                                          StringField2,
                                          StringField3,
                                          StringField4,
                                          StringField5,
                                          StringField6,
                                          StringField7,
                                          FloatField1,
                                          FloatField2,
                                          FloatField3,
                                          FloatField4,
                                          FloatField5,
                                          FloatField6,
                                          FloatField7,
                                          LookupField1,
                                          LookupField2,
                                          LookupField3,
                                          LookupField4,
                                          LookupField5,
                                          LookupField6,
                                          LookupField7,
                                          DateField1,
                                          DateField2,
                                          DateField3,
                                          DateField4,
                                          BooleanField1,
                                          BooleanField2,
                                          BooleanField3,
                                          BooleanField4        

                                      ) VALUES (
                                          @ActivityId,
                                          @ActivityTypeId,
                                          @CreatorId,
                                          @OwnerId,
                                          @AccountId,
                                          @AccountAddressId,
                                          @Subject,
                                          @Description,
                                          @ContactPersonId,
                                          @CreatedDate,
                                          @StartDate,
                                          @FinishDate,
                                          @StatusId,
                                          @StatusClassId,
                                          @Latitude,
                                          @Longitude,
                                          @Notes,
                                          @Priority,
                                          @CompanyId,
                                          @CompanySiteId,
                                          @WarehouseId,
                                          @OriginActivityId,
                                          @RecordStatus,
                                          @CancelReasonId,
                                          @CancelOtherInfo,
                                          @WinPossibility,
                                          @PossibleWinDate,
                                          @ActualStart,
                                          @ActualFinish,
                                          @CurrencyId,
                                          @PaymentTermId,
                                          @ComEntryTypeId,
                                          @WorkShiftId,
                                          @StringField1,
                                          @StringField2,
                                          @StringField3,
                                          @StringField4,
                                          @StringField5,
                                          @StringField6,
                                          @StringField7,
                                          @FloatField1,
                                          @FloatField2,
                                          @FloatField3,
                                          @FloatField4,
                                          @FloatField5,
                                          @FloatField6,
                                          @FloatField7,
                                          @LookupField1,
                                          @LookupField2,
                                          @LookupField3,
                                          @LookupField4,
                                          @LookupField5,
                                          @LookupField6,
                                          @LookupField7,
                                          @DateField1,
                                          @DateField2,
                                          @DateField3,
                                          @DateField4,
                                          @BooleanField1,
                                          @BooleanField2,
                                          @BooleanField3,
                                          @BooleanField4
                                      )"""

            // Collects the header values for the ACTIVITIES statement; it is queued first in the
            // transaction.
            val crmActivity = SqlCommand(activityQuery)

            // The key always comes from the manager's document id, not from the gathered header
            // data.
            crmActivity["ActivityId"] = mDocumentID
            // resource params
            crmActivity["WorkShiftId"] = docData["WorkShiftId"]

            // The activity type is taken from its widget, not from gathered data.
            val typeId
                = (getWidget("ActivityTypeId")?.value?.toString())

            crmActivity["ActivityTypeId"] = typeId
            crmActivity["CompanyId"] = docData["CompanyId"]
            crmActivity["CompanySiteId"] = docData["CompanySiteId"]
            crmActivity["WarehouseId"] = docData["WarehouseId"]
            // fixed record params
            crmActivity["CreatorId"] = docData["CreatorId"]
            crmActivity["OwnerId"] = docData["OwnerId"]
            crmActivity["AccountId"] = docData["AccountId"]
            crmActivity["AccountAddressId"] = docData["AccountAddressId"]
            crmActivity["ContactPersonId"] = docData["ContactPersonId"]
            crmActivity["CreatedDate"] = docData["CreatedDate"]
            crmActivity["Subject"] = docData["Subject"]
            crmActivity["Description"] = docData["Description"]
            crmActivity["StatusId"] = docData["StatusId"]
            crmActivity["StatusClassId"] = docData["StatusClassId"]
            // Coordinates are the resolver's last known values at save time, not values stored in
            // the document.
            crmActivity["Latitude"] = DataBindingResolver.getLastLatitude()
            crmActivity["Longitude"] = DataBindingResolver.getLastLongitude()
            crmActivity["Priority"] = docData["Priority"]
            crmActivity["StartDate"] = docData["StartDate"]
            crmActivity["FinishDate"] = docData["FinishDate"]
            crmActivity["Notes"] = docData["Notes"]
            // A blank origin id is stored as null, not as an empty string.
            crmActivity["OriginActivityId"] = docData.getString("OriginActivityId")?.takeIf { !it.isBlank() }

            // payment term and commercial entry type
            crmActivity["PaymentTermId"] = docData.getString("PaymentTermId")
            crmActivity["ComEntryTypeId"] = docData.getString("ComEntryTypeId")
            // record status
            if (recordStatus >= RecordStatus.MODIFIED.getValue()) {
                crmActivity["RecordStatus"] = RecordStatus.MODIFIED.getValue()
            } else {
                crmActivity["RecordStatus"] = RecordStatus.NEW.getValue()
            }
            crmActivity["CancelReasonId"] = docData["CancelReasonId"]
            crmActivity["CancelOtherInfo"] = docData["CancelOtherInfo"]
            // win possibility and possible win date
            crmActivity["WinPossibility"] = docData["WinPossibility"]
            crmActivity["PossibleWinDate"] = docData["PossibleWinDate"]
            // actual start and actual finish
            crmActivity["ActualStart"] = docData["ActualStart"]
            // ActualFinish is set only for status classes 5 and 3; a blank value there is filled
            // with the save timestamp.
            if (statusClass == 5 || statusClass == 3) {
                // Σε περίπτωση που το ActualFinish είναι κενό βάζουμε σήμερα
                val actual = docData.getString("ActualFinish")

                if (actual.isNullOrBlank()) {
                    crmActivity["ActualFinish"] = currentDate
                } else {
                    crmActivity["ActualFinish"] = docData["ActualFinish"]
                }
            }

            // currency id null if empty
            val currencyId = docData.getString("CurrencyId")
            // A blank currency is stored as null rather than as an empty string.
            if (currencyId.isNullOrBlank()) {
                crmActivity["CurrencyId"] = null
            } else {
                crmActivity["CurrencyId"] = currencyId
            }

            // The generic custom fields are copied one-to-one from the gathered header data.
            crmActivity["StringField1"] = docData["StringField1"]
            crmActivity["StringField2"] = docData["StringField2"]
            crmActivity["StringField3"] = docData["StringField3"]
            crmActivity["StringField4"] = docData["StringField4"]
            crmActivity["StringField5"] = docData["StringField5"]
            crmActivity["StringField6"] = docData["StringField6"]
            crmActivity["StringField7"] = docData["StringField7"]
            crmActivity["FloatField1"] = docData["FloatField1"]
            crmActivity["FloatField2"] = docData["FloatField2"]
            crmActivity["FloatField3"] = docData["FloatField3"]
            crmActivity["FloatField4"] = docData["FloatField4"]
            crmActivity["FloatField5"] = docData["FloatField5"]
            crmActivity["FloatField6"] = docData["FloatField6"]
            crmActivity["FloatField7"] = docData["FloatField7"]
            crmActivity["LookupField1"] = docData["LookupField1"]
            crmActivity["LookupField2"] = docData["LookupField2"]
            crmActivity["LookupField3"] = docData["LookupField3"]
            crmActivity["LookupField4"] = docData["LookupField4"]
            crmActivity["LookupField5"] = docData["LookupField5"]
            crmActivity["LookupField6"] = docData["LookupField6"]
            crmActivity["LookupField7"] = docData["LookupField7"]
            crmActivity["DateField1"] = docData["DateField1"]
            crmActivity["DateField2"] = docData["DateField2"]
            crmActivity["DateField3"] = docData["DateField3"]
            crmActivity["DateField4"] = docData["DateField4"]
            crmActivity["BooleanField1"] = docData["BooleanField1"]
            crmActivity["BooleanField2"] = docData["BooleanField2"]
            crmActivity["BooleanField3"] = docData["BooleanField3"]
            crmActivity["BooleanField4"] = docData["BooleanField4"]

            // Statements run in list order: header, delete lines, insert lines, then history. The
            // delete must come before the inserts, or the fresh lines would be removed.
            queries.add(crmActivity)

            // All existing lines of the activity are removed and the current store contents
            // rewritten, so lines deleted in the UI disappear on save.
            val delItems = SqlCommand("DELETE FROM SalesItems WHERE ActivityId = @ActivityId")

            delItems.set("ActivityId", mDocumentID)

            queries.add(delItems)

            // Snapshot of the stored line data taken before the insert statements are built.
            val items: MutableList<StoreItemData> = ArrayList() // store to list

            // With a null store the list stays empty, so the save deletes every line of the
            // activity and inserts none.
            store?.getStoredItems(true)?.mapTo(items) { it.data }

            for (item in items) {
                // A new statement is built for each line; only the columns set below receive
                // values from the line data.
                val salesItemCommand = SqlCommand(""" INSERT OR REPLACE INTO SalesItems (CrmSalesItemId,
                                                                        ActivityId,
                                                                        ItemId,
                                                                        ItemDescription,
                                                                        LineNum,
                                                                        ItemQty,
                                                                        MeasUnit,
                                                                        ItemPrice,
                                                                        TotalAmount,
                                                                        DiscPct,
                                                                        DiscAmount,
                                                                        IsActive,
                                                                        SystemDiscounts,
                                                                        PriceExt,
                                                                        Notes,
                                                                        StringField1,
                                                                        StringField2,
                                                                        StringField3,
                                                                        StringField4,
                                                                        StringField5,
                                                                        StringField6,
                                                                        StringField7,
                                                                        FloatField1,
                                                                        FloatField2,
                                                                        FloatField3,
                                                                        FloatField4,
                                                                        FloatField5,
                                                                        FloatField6,
                                                                        FloatField7,
                                                                        LookupField1,
                                                                        LookupField2,
                                                                        LookupField3,
                                                                        LookupField4,
                                                                        LookupField5,
                                                                        LookupField6,
                                                                        LookupField7,
                                                                        DateField1,
                                                                        DateField2,
                                                                        DateField3,
                                                                        DateField4,
                                                                        BooleanField1,
                                                                        BooleanField2,
                                                                        BooleanField3,
                                                                        BooleanField4
                                                                        )
                                        VALUES (@CrmSalesItemId,
                                            @ActivityId,
                                            @ItemId,
                                            @ItemDescription,
                                            @LineNum,
                                            @ItemQty,
                                            @MeasUnit,
                                            @ItemPrice,
                                            @TotalAmount,
                                            @DiscPct,
                                            @DiscAmount,
                                            @IsActive,
                                            @SystemDiscounts,
                                            @PriceExt,
                                            @Notes,
                                            @StringField1,
                                            @StringField2,
                                            @StringField3,
                                            @StringField4,
                                            @StringField5,
                                            @StringField6,
                                            @StringField7,
                                            @FloatField1,
                                            @FloatField2,
                                            @FloatField3,
                                            @FloatField4,
                                            @FloatField5,
                                            @FloatField6,
                                            @FloatField7,
                                            @LookupField1,
                                            @LookupField2,
                                            @LookupField3,
                                            @LookupField4,
                                            @LookupField5,
                                            @LookupField6,
                                            @LookupField7,
                                            @DateField1,
                                            @DateField2,
                                            @DateField3,
                                            @DateField4,
                                            @BooleanField1,
                                            @BooleanField2,
                                            @BooleanField3,
                                            @BooleanField4
                                        )""")

                // Each line keeps its own key, while ActivityId is forced to the current document.
                salesItemCommand.set("CrmSalesItemId", item.get("CrmSalesItemId")) // resource params
                salesItemCommand.set("ActivityId", mDocumentID)
                // fixed record params
                salesItemCommand.set("ItemId", item.get("ItemId"))
                salesItemCommand.set("ItemDescription", item.get("ItemDescription"))
                // dynamic δεδομένα εγγραφής
                salesItemCommand.set("LineNum", item.get("LineNum"))
                salesItemCommand.set("ItemQty", item.get("ItemQty"))
                salesItemCommand.set("MeasUnit", item.get("MeasUnit"))
                salesItemCommand.set("ItemPrice", item.get("ItemPrice"))
                salesItemCommand.set("TotalAmount", item.get("TotalAmount"))
                salesItemCommand.set("DiscPct", item.get("DiscPct"))
                salesItemCommand.set("DiscAmount", item.get("DiscAmount"))
                salesItemCommand.set("IsActive", item.get("IsActive"))
                salesItemCommand.set("SystemDiscounts", item.get("SystemDiscounts"))
                salesItemCommand.set("PriceExt", item.get("PriceExt"))
                salesItemCommand.set("Notes", item.get("Notes"))

                queries.add(salesItemCommand)
            }

            // Previous status and owner come from the newest history row; both are null when there
            // is no history yet or the lookup fails.
            val fromStatusId = getLastValueFromActivityHistoryTable("ToStatusId")
            val fromOwnerId = getLastValueFromActivityHistoryTable("ToOwnerId")
            val toStatusId = docData.getString("StatusId")
            val toOwnerId = docData.getString("OwnerId")

            // Insert only if status or owner have changed
            if (!(fromStatusId == toStatusId && fromOwnerId == toOwnerId)) {
                // The resolver can yield the text "null", which is checked as a string as well as
                // by value.
                val latitude: String? = DataBindingResolver.resolve("@latitude")
                val longitude: String? = DataBindingResolver.resolve("@longitude")
                // Example: latitude "37.9" and longitude "23.7" give "37.9, 23.7"; if either is
                // the text "null" no coordinates are stored.
                val gpsCoordinates = if ("null" != latitude && "null" != longitude)
                    "$latitude, $longitude"
                else
                    null

                val historyCommand = SqlCommand(
                    """ INSERT OR REPLACE INTO ActivityHistory ( ActivityHistoryId,
                                          ActivityId,
                                          FromStatusId,
                                          ToStatusId,
                                          FromOwnerId,
                                          ToOwnerId,
                                          ChangedDate,
                                          ResourceId,
                                          CompanyId,
                                          SiteId,
                                          AccountId,
                                          GPSCoordination)
                                        VALUES (
                                        @ActivityHistoryId,
                                        @ActivityId,
                                        @FromStatusId,
                                        @ToStatusId,
                                        @FromOwnerId,
                                        @ToOwnerId ,
                                        @ChangedDate,
                                        @ResourceId,
                                        @CompanyId,
                                        @SiteId,
                                        @AccountId,
                                        @GPSCoordination)""")

                // A fresh id for each history row, so each status or owner change is recorded as
                // its own row.
                val activityHistoryId = UUID.randomUUID().toString()
                // resource params
                historyCommand["ActivityHistoryId"] = activityHistoryId
                historyCommand["ActivityId"] = mDocumentID

                historyCommand["FromStatusId"] = fromStatusId
                historyCommand["ToStatusId"] = toStatusId
                historyCommand["FromOwnerId"] = fromOwnerId
                historyCommand["ToOwnerId"] = toOwnerId

                historyCommand["ChangedDate"] = currentDate
                // The resource is the new owner, and the site is the account address, not the
                // company site.
                historyCommand["ResourceId"] = toOwnerId
                historyCommand["CompanyId"] = docData.getString("CompanyId")
                historyCommand["SiteId"] = docData.getString("AccountAddressId")
                historyCommand["AccountId"] = docData.getString("AccountId")
                historyCommand["GPSCoordination"] = gpsCoordinates
                queries.add(historyCommand)
            }

            // Δημιουργία σύνδεσης με την Βάση Δεδομένων
            MainDBHelper(mDocumentScreen.applicationContext).use { helper ->
                helper.readableDatabase.use { db ->
                    db.beginTransaction()
                    try {
                        for (sqlcmd in queries) {
                            db.execSQL(sqlcmd.query, sqlcmd.paramsStringArray)
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
            }
            // Set only after the commit, so a failed save never marks the screen to close.
            closeOnEnd = statusClass == 5 || statusClass == 3

            // keep the saved status in the context row
            mContextRow.put("StatusClassId", statusClass) // <-- important
        } catch (t: Throwable) {
            // Any failure while gathering, building or executing is reported and returns -3
            // instead of RESULT_SUCCESS.
            mVm.reportError(t)
            return -3
        }
        return DocumentManager.RESULT_SUCCESS
    }

    /**
     * Reads one column from the latest ActivityHistory row of this document, ordered by
     * ChangedDate. Errors are only logged and give null; callers pass fixed column names, which
     * are placed into the query text.
     */
    private fun getLastValueFromActivityHistoryTable(column: String): String? {
        var resultVal: String? = null

        try {
            SFA.getDBHelper().use { helper ->
                helper.readableDatabase.use { db ->
                    val query =
                        "SELECT $column \n FROM ActivityHistory \n WHERE ActivityId = ? \n ORDER BY ChangedDate DESC \n LIMIT 1"

                    // The document id is bound as a parameter; only the column name is inserted
                    // into the query text.
                    val cur = db.rawQuery(query, arrayOf(mDocumentID))

                    // With LIMIT 1 the count is 0 or 1; a count of 0 leaves the result null.
                    if (cur?.count == 1) {
                        cur.moveToFirst()

                        // A stored SQL NULL also yields null, which compares equal to a null new
                        // value in saveToDatabase.
                        resultVal = cur.getString(0)
                        cur.close()
                    }
                }
            }
        } catch (t: Throwable) {
            LogCat.log { "getLastValueFromActivityHistoryTable: ${t.message}" }
        }

        return resultVal
    }

    override fun onAfterSaved(finalize: Boolean) {
        // Runs for both temporary and final saves; finalize is ignored.
        updateDocumentState()
    }

    // endregion
    // *********************************************************************************************
    // region Methods...

    private fun calculateAll(then: (() -> Unit)? = null) {
        // Calculation runs off the main thread. doCalculateAll switches back to Main for adapter
        // and header updates; [then] runs on Main after the calculation.
        mVm.viewModelScope.launch(Dispatchers.Default) {
            // Loading is raised inside the coroutine, unlike onValueChanged, which raises it
            // before launching.
            mVm.setLoading(true)
            try {
                // Errors are reported, yet [then] still runs, so processSelection's temporary save
                // happens even if calculation fails.
                doCalculateAll()
            } catch (t: Throwable) {
                mVm.reportError(t)
            } finally {
                mVm.setLoading(false)
            }
            // The callback is switched to Main because saveToDatabase reads widgets and the store.
            then?.let { withContext(Dispatchers.Main) { it() } }
        }
    }

    private fun showUndoDelete(data: StoreItemData) {
        // The key is read from the raw row data; without it no snackbar is shown and nothing is
        // removed from the database.
        val docLineId = data.mData.getString("CrmSalesItemId")
        if (docLineId == null) {
            mVm.showWarning("Δεν μπόρεσε να βρεθεί ο κωδικός γραμμής")
            return
        }
        // Tables whose rows are removed by CrmSalesItemId once the deletion stands.
        val tables = arrayOf("SalesItems")
        // The message names the line by ItemCode, or shows an empty name when it is missing.
        val msg = getString("Το είδος '%s' διεγράφη", data.get("ItemCode")?.toString() ?: "")

        // Anchored to the list fragment's view; requireView throws if that view does not exist.
        val snack = Snackbar.make(mTreeListFragment.requireView(), msg, Snackbar.LENGTH_LONG)
        val restore: View.OnClickListener = object : View.OnClickListener {

            // Undo puts the same data back into the store and a writable copy into the adapter;
            // the key is unchanged and no database rows were deleted yet, so nothing else needs
            // restoring.
            override fun onClick(view: View?) {
                store!!.addItem(data)
                adapter.addItem(data.getWritableDataCopy())
            }
        }
        snack.setAction(getString("Αναίρεση"), restore)
        // The view model's duration is multiplied by 1000 to give milliseconds.
        snack.duration = mVm.snackBarDuration * 1000
        snack.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                // The line's database rows are deleted on every dismissal except the undo action.
                if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                    // Any other dismissal reason, such as timeout or swipe, makes the deletion
                    // final.
                    deleteDocLineRecords(docLineId, tables)
                }
            }
        })
        snack.show()
    }

    /**
     * Deletes each listed table's rows for one line key, one statement per table and not in a
     * transaction; errors are only printed, never reported to the user.
     */
    private fun deleteDocLineRecords(docLineId: String, tableNames: Array<String>) {
        LogCat.log { "deleteDocLineRecords: $docLineId" }

        val queries: MutableList<String> = ArrayList()
        for (tableName in tableNames) {
            // Table names come from the caller's fixed array, while the line key is bound as a
            // parameter.
            queries.add("DELETE FROM " + tableName + " WHERE CrmSalesItemId = ?")
        }
        try {
            SFA.getDBHelper().use { helper ->
                helper.readableDatabase.use { db ->
                    for (q in queries) {
                        db.execSQL(q, arrayOf<Any>(docLineId))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Επαναυπολογίζει την πολιτική πληρωμής.
     */
    suspend fun doUpdatePaymentTerms(): Boolean {
        // No payment term widget, or one that is not a combo, means there is nothing to refill.
        val paymentTermsWidget= getWidget("PaymentTermId") as? ComboItemWidget ?: return false

        // if user had selected a value just return false
        if (paymentTermsWidget.changedByUser) return false

        // Both the account and the activity type must have values; otherwise no lookup runs.
        val contact = getWidget("AccountId")?.value?.toString() ?: return false
        val activityType = getWidget("ActivityTypeId")?.value?.toString() ?: return false

        // The contact's own payment term wins and the activity type's term is the fallback; for
        // example a null contact term and an activity type term "T1" give "T1".
        val query =
                "SELECT coalesce(cn.PaymentTermId, at.PaymentTermId) PaymentTermId " +
                        "FROM Contacts cn " +
                        "LEFT JOIN ActivityTypes at " +
                        "WHERE cn.ContactId = ? and at.ActivityTypeId = ? "
        val value: String?
        try {
            // Only the first row is read; no row or a null result leaves value null.
            value = SFA.getDBHelper().use { helper ->
                helper.readableDatabase.use { db ->
                    db.rawQuery(query, arrayOf(contact, activityType)).use { cur ->
                        if (cur.moveToFirst()) cur.getString(0) else null
                    }
                }
            }
        } catch (t: Throwable) {
            mVm.reportError(t)

            return false
        }

        // Returns true only when a term was found and written into the widget; onValueChanged then
        // recalculates.
        return if (value != null) {
            paymentTermsWidget.setValue(value)
            true
        } else {
            false
        }
    }

    /**
     * Επαναυπολογίζει τις αξίες σε κεφαλίδα και υποσέλιδο.
     */
    internal suspend fun doCalculateAll() {
        // Header data is gathered fresh each time, so the calculation sees the current widget
        // values.
        val headerData = DocumentManager.gatherDocumentHeaderData(null, detailsFragment, false);


        // recalculate lines only in edit mode
        if (canEditDocument()) {
            // gather calc params
            val command: ContextAction? = mDocumentCommand.actions.firstOrNull { it.command.equals("UPDATE_ITEMS", true) }

            // tell calculator to update line values
            calculator.calculateAll(mVm.getApplication(), mDocumentID, this.store, command, headerData)

            // post back to ui thread to perform main ui updates
            withContext(Dispatchers.Main) {
                // do the work on UI thread
                adapter?.notifyDataSetChanged()
            }
        }

        // The header sum's decimals come from the header data, defaulting to 2 when missing or
        // non-numeric.
        val valueDecs = headerData.get("valueDecs")?.toString()?.toIntOrNull() ?: 2;

        // The header is refreshed even in read-only mode, where the lines themselves are not
        // recalculated.
        withContext(Dispatchers.Main) {
            updateHeader(valueDecs)
        }
    }

    /**
     * Ανανεώνει την κεφαλίδα.
     */
    fun updateHeader(valueDecs: Int) {
        // Sums the TotalAmount of every stored line into SumTotalAmount on the context row and
        // refreshes the footer; store must not be null.
        LogCat.log { "updateHeader" }

        // Starts from an exact zero; the final scale follows the scaled line totals.
        var sum = BigDecimal("0")
        // get document lines
        val currentItems = store!!.getStoredItems(true)

        // loop for every line
        for (currentItem in currentItems) {
            // Each line's amount is read at the given number of decimals.
            val data = currentItem.data

            val total = data?.getBigDecimal("TotalAmount", valueDecs)

            LogCat.log { "updateHeader: line total $total" }

            // Example: totals 10.00 and 2.50 with valueDecs 2 give a SumTotalAmount of 12.50.
            sum = sum.add(total)
        }

        // The footer shows the total through the context row, so it has to be stored before
        // refreshFooter runs.
        mContextRow.put("SumTotalAmount", sum)

        refreshFooter()
    }

    /**
     * Συγχρονίζει το κλειδί της γραμμής με την αντίστοιχη εγγραφή της πηγής.
     */
    override fun synchronizeWithSource(row: CursorRow, sourceData: List<CursorRow>): CursorRow {
        // gather keys
        val lineNum = row["LineNum"]
        // A line is matched to a source record only when both LineNum and ItemId are present and
        // equal; custom lines with no ItemId keep their key.
        val itemId = row["ItemId"]

        // if item has lnum and itemid
        if (lineNum != null && itemId != null) {
            // try to find in found source a record with same keys
            val match: CursorRow? = sourceData.firstOrNull { it["LineNum"] == lineNum && it["ItemId"] == itemId }

            // if the source item is found update key
            match?.let {
                // Copies the source's CrmSalesItemId onto the row, so later saves reuse that key
                // instead of the locally generated one.
                row.put(getListKey(), it[getListKey()])
            }
        }

        return row
    }

    override fun getRecordStatus(): RecordStatus {
        // Uses the status saved into the context row, not the live widget; nothing stored yet
        // means NEW.
        val statusClass = mContextRow.get("StatusClassId") ?: return RecordStatus.NEW

        return when (statusClass) {
            // Example: a context row holding 5 after a save gives OFFLINE_FINAL, while 2 gives
            // NEW.
            3, 5 -> RecordStatus.OFFLINE_FINAL
            else -> RecordStatus.NEW
        }
    }

    override fun canEditDocument(): Boolean {
        // Reads the live widget, so picking status class 3 or 5 locks editing at once, before any
        // save.
        val statusClass = getWidgetValue("StatusClassId")?.toIntOrNull()

        // Both the base rules and the status must allow editing; a missing or non-numeric status
        // does not lock the document.
        return super.canEditDocument() && statusClass != 5 && statusClass != 3
    }

    private fun getWidget(columnName: String): DetailItemWidget? {
        // Widgets are matched by their binding, such as "{{StatusClassId}}" or "StatusClassId", ignoring case.
        return detailsFragment.getDetailView()?.widgets?.firstOrNull { it.definition.data.equals("{{$columnName}}", true) || it.definition.data.equals(columnName, true) }
    }

    /**
     * Adds a blank line with no item id. The number is taken and the line added on Main, then
     * everything is recalculated; loading is cleared in finally.
     */
    fun addCustomItem() {
        mVm.setLoading(true)
        mVm.viewModelScope.launch(Dispatchers.Default) {
            try {
                val row = CursorRow()

                // A fresh random key makes the custom line distinct from every other line.
                row.put("CrmSalesItemId", UUID.randomUUID())
                row.put("ActivityId", documentId)
                // A null ItemId keeps synchronizeWithSource from matching this line to a source
                // record.
                row.put("ItemId", null)
                row.put("ItemDescription", "")
                // The counter is incremented on Main, the same thread where the adapter and store
                // are changed.
                row.put("LineNum", withContext(Dispatchers.Main) { ++currentLineNum })
                row.put("ItemQty", BigDecimal.ONE)
                row.put("MeasUnit", null)
                row.put("ItemPrice", BigDecimal.ZERO)
                row.put("TotalAmount", BigDecimal.ZERO)
                row.put("DiscPct", BigDecimal.ZERO)
                row.put("DiscAmount", BigDecimal.ZERO)
                row.put("IsActive", 1)
                row.put("SystemDiscounts", BigDecimal.ZERO)
                row.put("Notes", "")
                // valueDecs, priceDecs and muDecimals give the line its own rounding;
                // onDataChanged reads valueDecs from the line for the header sum.
                row.put("valueDecs", 2)
                row.put("priceDecs", 2)
                row.put("muDecimals", 0)
                row.put("MeasUnitName", "-")
                // The item code shows a translated label for a custom product, since there is no
                // catalogue code.
                row.put("ItemCode", mVm.getString("Προσαρμοσμένο προϊόν"))
                row.put("ItemImageId", null)

                // Adapter and store changes are made on Main, and the quantity set there is 1,
                // matching ItemQty.
                withContext(Dispatchers.Main) {
                    adapter?.addItem(row, false)
                    store?.setQuantity(row, 1f, false)
                }

                // Runs after the line is in the store, so the new line is included in the
                // calculation and the header total.
                doCalculateAll()
            } catch (t: Throwable) {
                mVm.reportError(t)
            } finally {
                mVm.setLoading(false)
            }
        }
    }

    // endregion
    // *********************************************************************************************
    // region Properties...

    override fun getListKey(): String {
        // The key column of a line: the calculator, synchronizeWithSource, the save and undo
        // deletion all use CrmSalesItemId.
        return "CrmSalesItemId"
    }

    override fun getSuccessString(): String {
        // Text shown after a successful save, returned untranslated here.
        return "Η ευκαιρία πώλησης αποθηκεύτηκε"
    }

    // endregion
}
