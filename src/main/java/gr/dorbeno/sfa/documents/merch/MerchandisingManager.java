/*
 * Runs a merchandising activity document: picked items become measurement rows with running line
 * numbers, and each save writes the activity header, replaces all of its measurement rows and,
 * when status or owner changed, adds a history row, all in one SQLite transaction. Choosing an
 * activity type sets the screen title and asks the view model to rebuild layouts with per-type
 * hidden fields. The header turns read-only once items exist, and a deleted item's database row is
 * removed only after its undo snackbar is dismissed without undo. On save the user chooses between
 * plain save and completion; completion sets a one-shot flag that the next saveToDatabase consumes
 * to switch the status to the type's completed status. Quantities can also be filled from stored
 * measurement history for the current customer and address.
 */
package gr.dorbeno.sfa.documents.merch;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.SqlCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.fastinput.FastInputHandler;
import gr.dorbeno.sfa.documents.order.RowDataWithQty;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.modules.translations.Translator;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand;
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionJob;
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionManager;
import gr.dorbeno.sfa.screens.list.picking.PickingManager;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kotlin.Unit;

/**
 * Document manager for merchandising activities, built on DocumentManager with a
 * MerchandisingChecker as its checker.
 */
public class MerchandisingManager extends DocumentManager {
    /**
     * Highest "aa" line number known for this document. It starts at 0, onAfterItemsLoaded raises
     * it to the largest loaded value, and transformItemData pre-increments it, so rows loaded with
     * aa 1, 2 and 5 make the next added row 6, and the first row of an empty document gets 1.
     */
    private int currentLineNumber;

    /**
     * One-shot request to complete the activity. Only the confirm branch of saveDocument sets it;
     * changeColumnsBeforeSave reads it and resets it at the start of saveToDatabase.
     */
    private boolean shouldCompleteAfterSave = false;

    /**
     * Assigned once in the constructor, so it is never null inside this class.
     */
    private final FastInputHandler mFastInputHandler;

    public MerchandisingManager(DocumentScreen documentScreen,
                                NewDocumentCommand listCommand,
                                CursorRow contextRow,
                                DocumentViewModel vm,
                                Translator translator) {
        super(documentScreen,
                listCommand,
                contextRow,
                vm,
                new MerchandisingChecker(),
                translator);

        mFastInputHandler = new FastInputHandler(documentScreen);
        // Asks for a location fix when the document opens; the callback discards both the location
        // and the error, and returning Unit.INSTANCE only satisfies the Kotlin function type.
        SFAApplication.getLocation((location, exception) -> Unit.INSTANCE);
    }

    @Override
    protected void onDetailsReady() {
        super.onDetailsReady();

        // Refresh the layouts for an already chosen activity type
        String activityTypeId = mContextRow.getString("ActivityTypeId");
        // An opened document that already has a type gets that type's layouts and hidden fields
        // here; a null type leaves the layouts as they are.
        if (activityTypeId != null) {
            refreshLayout(activityTypeId);
        }
    }


    @Override
    protected void setupFastInputHandler() {
        // Fast input is set up only when there is a list command, that command enables fast input
        // and the document is editable; a restored fast-input state is passed when a loaded state
        // exists, otherwise null.
        if (mListCommand != null && mListCommand.fastInputEnabled && canEditDocument()) {
            mFastInputHandler.setup(getAdapter(), mLoadedState != null ? mLoadedState.fastInputState : null);
        }
    }

    /**
     * Only the first row of rowsToPick is used, so a list with several rows adds one item and an
     * empty list throws at get(0). A selection job must be created before its id can be read for
     * startPicking; the item is keyed by its ItemId and then handed to processSelection as the
     * result of the manager's current job.
     */
    public void processSelectionData(ArrayList<RowDataWithQty> rowsToPick) {
        getItemSelectionHandler().createSelectionJob();
        int jobId = getItemSelectionHandler().getJob().getID();
        PickingManager.getInstance().startPicking(jobId);

        List<StoreItem> items = new ArrayList<>();
        RowDataWithQty row = rowsToPick.get(0);
        items.add(new StoreItem(row.getData().getString("ItemId"), row.getData()));

        ItemSelectionJob currentJob = ItemSelectionManager.getInstance().getCurrentJob();
        currentJob.addItemsResult(items);
        processSelection(currentJob);
    }


    @Override
    protected void processSelection(ItemSelectionJob job) {
        // With no job or no result items, a toast is shown and the method returns before the job
        // is marked done, before autosave and before donePicking.
        if (job == null || job.getResultItems() == null || job.getResultItems().isEmpty()) {
            SFA.showToast(Localization.INSTANCE.translate("Καμία επιλογή"), Toast.LENGTH_SHORT);
            return;
        }
        try {
            // Counts the items added for the warning message shown after the loop.
            int i = 0;
            for (StoreItem item : job.getResultItems()) {
                CursorRow row = transformItemData(item.getData());
                // Items are appended one by one and the adapter is refreshed once after the loop.
                // The store quantity then comes from the selection item, not from the "quantity"
                // column transformItemData copied.
                getAdapter().addItem(row, false);
                getStore().setQuantity(row, item.getQuantity());
                i++;
            }
            getAdapter().refresh();
            mVm.showWarning( "Προστέθηκαν %s νέα προϊόντα", "" + i);

        } catch (Exception e) {
            // If one item fails, rows added before it stay in the list, the error is reported, and
            // the steps after the try still run.
            ErrorReporter.reportError(e, true);
        }

        // Order after adding rows: mark the job done, run base selection handling, autosave as a
        // non-final save if that setting is on, and finally end picking.
        setSelectionJobDone(job);

        super.processSelection(job);

        if (settings.getAutoSaveAfter()) {
            saveToDatabase(false);
        }

        PickingManager.getInstance().donePicking();
    }

    @Override
    public void deleteDocument() {
        // Removes the Activities row whose ActivityId equals the document id, with the id quoted
        // as an SQL string literal.
        mVm.execQuery("DELETE FROM Activities WHERE ActivityId=" + DatabaseUtils.sqlEscapeString(String.valueOf(mDocumentID)));
    }


    /**
     * Transform store items data into a merch measurement record.
     */
    private CursorRow transformItemData(StoreItemData itemData) {
        // get available data
        CursorRow row = itemData.copy();

        // add all missing data
        row.put("ActivityMeasurementId", UUID.randomUUID().toString());
        // Besides copying these identity columns, the steps below give the row a fresh
        // ActivityMeasurementId, so even the same item picked twice gets two distinct measurement
        // rows.
        row.put("ItemId", itemData.getString("ItemId"));
        row.put("OtherItemId", itemData.getString("OtherItemId"));
        row.put("Code", itemData.getString("Code"));
        row.put("Description", itemData.getString("Description"));
        row.put("categ", itemData.getString("categ"));
        // Pre-increment: the counter is raised first and the new value is the row's line number.
        row.put("aa", ++currentLineNumber);
        // QuantityUnit1 wins when the item data has it, otherwise the item's own "quantity" is
        // used; saveToDatabase later writes the "quantity" column as Quantity.
        float quantity = itemData.get("QuantityUnit1") != null ? itemData.getFloat("QuantityUnit1") : itemData.getFloat("quantity");
        row.put("quantity", quantity);
        // Every new measurement starts with zero price, faces, last price and shelf share, an
        // empty comment and no out-of-stock value.
        row.put("price", 0.0f);
        row.put("faces", 0);
        row.put("lastPrice", 0.0f);
        row.put("comment", "");
        row.put("OutofStock", null);
        row.put("ShelfShare", 0.0f);

        return row;
    }

    @Override
    protected void onAfterItemsLoaded() {
        // find the highest line number already loaded
        List<StoreItem> items = getStore().getStoredItems(true);
        // Only raises the counter, never lowers it; with no items it keeps its current value.
        for (StoreItem item : items) {
            try {
                int lineNumber = item.getData().getInt("aa");
                if (lineNumber > currentLineNumber) {
                    currentLineNumber = lineNumber;
                }
            } catch (Exception e) {
                // rows without a valid line number are skipped
            }
        }
    }

    @Override
    public int saveTemp() {
        // A temporary save is a non-final saveToDatabase, with the same return codes.
        return saveToDatabase(false);
    }

    /**
     * @return 1 on success, -99 on failure
     */
    @Override
    public int saveToDatabase(boolean isFinal) {

        try {
            // All header values below are read from this gathered row, except the id, the
            // coordinates and the timestamps.
            CursorRow contextRow = gatherData();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // One timestamp is taken per save and reused for CreatedDate, the ActualFinish
            // fallback and the history ChangedDate, so all three match to the second.
            String doneDate = DateTimeUtils.formatDate(c, "yyyy-MM-dd'T'HH:mm:ss");

            // Must run before any status column is read, so that a requested completion reaches
            // the activity row, the ActualFinish check and the history comparison.
            changeColumnsBeforeSave(contextRow);

            ArrayList<SqlCommand> commands = new ArrayList<>();

            // Activity command
            SqlCommand activityCommand = new SqlCommand();
            // Each @Name placeholder gets a set call below using the same name without the @;
            // ActualFinish is set only when the activity is completed. Because of "insert or
            // replace", re-saving the same document id replaces its existing row rather than
            // failing.
            activityCommand.setQuery("insert or replace into Activities (" + "ActivityId" +
                    ",ActivityTypeId" +
                    ",CreatorId" +
                    ",OwnerId" +
                    ",AccountId" +
                    ",AccountAddressId" +
                    ",ContactPersonId" +
                    ",CreatedDate" +
                    ",Subject" +
                    ",Description" +
                    ",StatusId" +
                    ",StatusClassId" +
                    ",Latitude" +
                    ",Longitude" +
                    ",Priority" +
                    ",CompanyId" +
                    ",CompanySiteId" +
                    ",WarehouseId" +
                    ",StartDate" +
                    ",FinishDate" +
                    ",MerchPlanId" +
                    ",CancelReasonId" +
                    ",CancelOtherInfo" +
                    ",OriginActivityId" +
                    ",Notes" +
                    ",RecordStatus" +
                    ",ConstRoutePlanId" +
                    ",ActualStart" +
                    ",ActualFinish" +
                    ",WorkShiftId" +
                    ",StringField1" +
                    ",StringField2" +
                    ",StringField3" +
                    ",StringField4" +
                    ",StringField5" +
                    ",StringField6" +
                    ",StringField7" +
                    ",FloatField1" +
                    ",FloatField2" +
                    ",FloatField3" +
                    ",FloatField4" +
                    ",FloatField5" +
                    ",FloatField6" +
                    ",FloatField7" +
                    ",LookupField1" +
                    ",LookupField2" +
                    ",LookupField3" +
                    ",LookupField4" +
                    ",LookupField5" +
                    ",LookupField6" +
                    ",LookupField7" +
                    ",DateField1" +
                    ",DateField2" +
                    ",DateField3" +
                    ",DateField4" +
                    ",BooleanField1" +
                    ",BooleanField2" +
                    ",BooleanField3" +
                    ",BooleanField4" +
                    ") VALUES (" + "@ActivityId" +
                    ",@ActivityTypeId" + // activity_type_id
                    ",@CreatorId" + // creator_id
                    ",@OwnerId" + // owner_id
                    ",@AccountId" + // accounts_id
                    ",@AccountAddressId" + // Site_id
                    ",@ContactPersonId" + // contact_id
                    ",@CreatedDate" +
                    ",@Subject" +
                    ",@Description" +
                    ",@StatusId" + // status_id
                    ",@StatusClassId" + // status_class_id
                    ",@Latitude" +
                    ",@Longitude" +
                    ",@Priority" +
                    ",@CompanyId" + // company_id
                    ",@CompanySiteId" + // company_site_id
                    ",@WarehouseId" + // warehouse_id
                    ",@StartDate" + // start_date
                    ",@FinishDate" + // finish_date
                    ",@MerchPlanId" +
                    ",@CancelReasonId" +
                    ",@CancelOtherInfo" +
                    ",@OriginActivityId" + // originactivityid
                    ",@Notes" + // Notes
                    ",@RecordStatus" + // recordstatus
                    ",@ConstRoutePlanId" +
                    ",@ActualStart" +
                    ",@ActualFinish" +
                    ",@WorkShiftId" +
                    ",@StringField1" +
                    ",@StringField2" +
                    ",@StringField3" +
                    ",@StringField4" +
                    ",@StringField5" +
                    ",@StringField6" +
                    ",@StringField7" +
                    ",@FloatField1" +
                    ",@FloatField2" +
                    ",@FloatField3" +
                    ",@FloatField4" +
                    ",@FloatField5" +
                    ",@FloatField6" +
                    ",@FloatField7" +
                    ",@LookupField1" +
                    ",@LookupField2" +
                    ",@LookupField3" +
                    ",@LookupField4" +
                    ",@LookupField5" +
                    ",@LookupField6" +
                    ",@LookupField7" +
                    ",@DateField1" +
                    ",@DateField2" +
                    ",@DateField3" +
                    ",@DateField4" +
                    ",@BooleanField1" +
                    ",@BooleanField2" +
                    ",@BooleanField3" +
                    ",@BooleanField4" +
                    ")");

            // The key comes from the manager's document id, not from the gathered row.
            activityCommand.set("ActivityId", mDocumentID);
            activityCommand.set("ActivityTypeId", contextRow.get("ActivityTypeId"));
            activityCommand.set("CreatorId", contextRow.get("CreatorId"));
            activityCommand.set("OwnerId", contextRow.get("OwnerId"));
            activityCommand.set("WorkShiftId", contextRow.get("WorkShiftId"));


            activityCommand.set("AccountId", contextRow.get("AccountId"));
            activityCommand.set("AccountAddressId", contextRow.get("AccountAddressId"));
            activityCommand.set("ContactPersonId", contextRow.get("ContactPersonId"));

            // Every save, not only the first, writes the current time as CreatedDate.
            activityCommand.set("CreatedDate", doneDate);

            activityCommand.set("StartDate", contextRow.get("StartDate"));
            activityCommand.set("FinishDate", contextRow.get("FinishDate"));

            activityCommand.set("Subject", contextRow.get("Subject"));

            activityCommand.set("Description", contextRow.get("Description"));
            activityCommand.set("StatusClassId", contextRow.get("StatusClassId"));

            // Coordinates are the last known position at save time, not values from the header.
            activityCommand.set("Latitude", DataBindingResolver.getLastLatitude());
            activityCommand.set("Longitude", DataBindingResolver.getLastLongitude());

            activityCommand.set("StatusId", contextRow.get("StatusId"));
            activityCommand.set("Priority", contextRow.get("Priority"));

            activityCommand.set("CompanyId", contextRow.get("CompanyId"));
            activityCommand.set("CompanySiteId", contextRow.get("CompanySiteId"));
            activityCommand.set("WarehouseId", contextRow.get("WarehouseId"));

            // OriginActivityId
            String originActivityId = contextRow.getString("OriginActivityId");
            // An empty origin id is stored as NULL rather than as an empty string.
            activityCommand.set("OriginActivityId", TextUtils.isEmpty(originActivityId) ? null : originActivityId);

            activityCommand.set("Notes", contextRow.get("Notes"));

            // A new document, or an existing one whose loaded status is still NEW, keeps NEW;
            // anything else becomes MODIFIED. For example, a document loaded as SUBMITTED is
            // written back as MODIFIED.
            if (mDocumentCommand.isNew) {
                activityCommand.set("RecordStatus", RecordStatus.NEW.getValue());
            } else if (getRecordStatus() == RecordStatus.NEW) {
                activityCommand.set("RecordStatus", RecordStatus.NEW.getValue());
            } else {
                activityCommand.set("RecordStatus", RecordStatus.MODIFIED.getValue());
            }

            // These three are written as strings taken from the header.
            activityCommand.set("MerchPlanId", contextRow.getString("MerchPlanId"));
            activityCommand.set("CancelReasonId", contextRow.getString("CancelReasonId"));
            activityCommand.set("CancelOtherInfo", contextRow.getString("CancelOtherInfo"));

            String contractPlanId = contextRow.getString("ConstRoutePlanID");
            // An empty route plan id is stored as NULL.
            activityCommand.set("ConstRoutePlanId", TextUtils.isEmpty(contractPlanId) ? null : contractPlanId);

            activityCommand.set("ActualStart", contextRow.getString("ActualStart"));

            // 3 is the completed status class
            if (contextRow.getInt("StatusClassId") == 3) {
                // A completed activity keeps an ActualFinish it already has and otherwise gets the
                // save time; for other status classes no ActualFinish value is set.
                if (contextRow.getString("ActualFinish") != null && !contextRow.getString("ActualFinish").isEmpty()) {
                    activityCommand.set("ActualFinish", contextRow.getString("ActualFinish"));
                } else {
                    activityCommand.set("ActualFinish", doneDate);
                }
            }

            activityCommand.set("StringField1", contextRow.get("StringField1"));
            activityCommand.set("StringField2", contextRow.get("StringField2"));
            activityCommand.set("StringField3", contextRow.get("StringField3"));
            activityCommand.set("StringField4", contextRow.get("StringField4"));
            activityCommand.set("StringField5", contextRow.get("StringField5"));
            activityCommand.set("StringField6", contextRow.get("StringField6"));
            activityCommand.set("StringField7", contextRow.get("StringField7"));

            activityCommand.set("FloatField1", contextRow.get("FloatField1"));
            activityCommand.set("FloatField2", contextRow.get("FloatField2"));
            activityCommand.set("FloatField3", contextRow.get("FloatField3"));
            activityCommand.set("FloatField4", contextRow.get("FloatField4"));
            activityCommand.set("FloatField5", contextRow.get("FloatField5"));
            activityCommand.set("FloatField6", contextRow.get("FloatField6"));
            activityCommand.set("FloatField7", contextRow.get("FloatField7"));

            activityCommand.set("LookupField1", contextRow.get("LookupField1"));
            activityCommand.set("LookupField2", contextRow.get("LookupField2"));
            activityCommand.set("LookupField3", contextRow.get("LookupField3"));
            activityCommand.set("LookupField4", contextRow.get("LookupField4"));
            activityCommand.set("LookupField5", contextRow.get("LookupField5"));
            activityCommand.set("LookupField6", contextRow.get("LookupField6"));
            activityCommand.set("LookupField7", contextRow.get("LookupField7"));

            activityCommand.set("DateField1", contextRow.get("DateField1"));
            activityCommand.set("DateField2", contextRow.get("DateField2"));
            activityCommand.set("DateField3", contextRow.get("DateField3"));
            activityCommand.set("DateField4", contextRow.get("DateField4"));

            activityCommand.set("BooleanField1", contextRow.get("BooleanField1"));
            activityCommand.set("BooleanField2", contextRow.get("BooleanField2"));
            activityCommand.set("BooleanField3", contextRow.get("BooleanField3"));
            activityCommand.set("BooleanField4", contextRow.get("BooleanField4"));

            // Clears every measurement row of this activity first, so items removed from the list
            // also disappear from the database; it has to run before the inserts below, or it
            // would wipe them.
            SqlCommand deleteCommand = new SqlCommand();
            deleteCommand.setQuery("delete from ActivityMeasurements where ActivityId=@ActivityId");
            deleteCommand.set("ActivityId", mDocumentID);

            commands.add(deleteCommand);
            commands.add(activityCommand);

            // Each lookup opens its own connection and runs before the save transaction, so both
            // values reflect the database as it was before this save.
            String lastStatusId = getLastValueFromActivityHistoryTable("ToStatusId");
            String lastOwnerId = getLastValueFromActivityHistoryTable("ToOwnerId");

            String statusId = contextRow.getString("StatusId");
            String ownerId = contextRow.getString("OwnerId");

            // A history record is added whenever the status or the owner differs from the last one
            boolean statusOrOwnerChanged =
                    !Objects.equals(lastStatusId, statusId) || !Objects.equals(lastOwnerId, ownerId);

            // For example, last history ToStatusId "A" and ToOwnerId "X" with current status "A"
            // and owner "Y" adds a row moving A to A and X to Y. With no history both last values
            // are null, so any non-null status or owner adds a first row, while a save with both
            // null adds none.
            if (statusOrOwnerChanged) {

                SqlCommand activityCommandHistory = new SqlCommand();
                activityCommandHistory.setQuery(
                        "insert or replace into ActivityHistory (" +
                                "ActivityHistoryId" +
                                ",ActivityId" +
                                ",FromStatusId" +
                                ",ToStatusId" +
                                ",FromOwnerId" +
                                ",ToOwnerId" +
                                ",ChangedDate" +
                                ",ResourceId" +
                                ",CompanyId" +
                                ",SiteId" +
                                ",AccountId" +
                                ",GPSCoordination" +
                                ") VALUES (" +
                                "@ActivityHistoryId" +
                                ",@ActivityId" +
                                ",@FromStatusId" +
                                ",@ToStatusId" +
                                ",@FromOwnerId" +
                                ",@ToOwnerId" +
                                ",@ChangedDate" +
                                ",@ResourceId" +
                                ",@CompanyId" +
                                ",@SiteId" +
                                ",@AccountId" +
                                ",@GPSCoordination" +
                                ")");

                // A fresh id each time means "insert or replace" always adds a new history row.
                activityCommandHistory.set("ActivityHistoryId", UUID.randomUUID().toString());
                activityCommandHistory.set("ActivityId", mDocumentID);
                activityCommandHistory.set("FromStatusId", lastStatusId);
                activityCommandHistory.set("ToStatusId", statusId);
                activityCommandHistory.set("FromOwnerId", lastOwnerId);
                activityCommandHistory.set("ToOwnerId", ownerId);
                activityCommandHistory.set("ChangedDate", doneDate);
                // The resource is the new owner; the site is the account address.
                activityCommandHistory.set("ResourceId", ownerId);
                activityCommandHistory.set("CompanyId", contextRow.getString("CompanyId"));
                activityCommandHistory.set("SiteId", contextRow.getString("AccountAddressId"));
                activityCommandHistory.set("AccountId", contextRow.getString("AccountId"));

                String lat = DataBindingResolver.resolve("@latitude");
                String lon = DataBindingResolver.resolve("@longitude");

                // The resolver yields the text "null" when a coordinate is unknown; then the
                // column is NULL instead of a "lat, lon" pair.
                if ("null".equals(lat) || "null".equals(lon)) {
                    activityCommandHistory.set("GPSCoordination", null);
                } else {
                    activityCommandHistory.set("GPSCoordination", lat + ", " + lon);
                }

                commands.add(activityCommandHistory);
            }

            // Get a total list of all selected items
            List<StoreItem> items = mTreeListFragment.getAdapter().getStore().getStoredItems(true);
            // One insert is built for each stored item; with no items the activity ends up with no
            // measurement rows.
            for (StoreItem item : items) {
                SqlCommand measurementsCommand = new SqlCommand();
                measurementsCommand.setQuery("insert or replace into ActivityMeasurements (" +
                        "ActivityMeasurementId" +
                        ",ActivityId" +
                        ",ItemId" +
                        ",OtherItemId" +
                        ",LineNumber" +
                        ",ItemCategoryId" +
                        ",PositionId" +
                        ",ProposedOrderQuantity" +
                        ",MeasurementUnit" +
                        ",Quantity" +
                        ",Quantity2" +
                        ",Quantity3" +
                        ",Price" +
                        ",Faces" +
                        ",Notes" +
                        ",OutofStock" +
                        ",ShelfShare" +
                        ") VALUES (" +
                        "@ActivityMeasurementId" +
                        ",@ActivityId" +
                        ",@ItemId" +
                        ",@OtherItemId" +
                        ",@LineNumber" +
                        ",@ItemCategoryId" +
                        ",@PositionId" +
                        ",@ProposedOrderQuantity" +
                        ",@MeasurementUnit" +
                        ",@Quantity" +
                        ",@Quantity2" +
                        ",@Quantity3" +
                        ",@Price" +
                        ",@Faces" +
                        ",@Notes" +
                        ",@OutofStock" +
                        ",@ShelfShare" +
                        ")");

                StoreItemData itemData = item.getData();
                // Reusing the row's measurement id keeps its identity across saves; a row without
                // one gets a fresh id on each save.
                String measId = itemData.getString("ActivityMeasurementId");
                if (measId == null) {
                    measId = UUID.randomUUID().toString();
                }
                measurementsCommand.set("ActivityMeasurementId", measId);
                measurementsCommand.set("ActivityId", mDocumentID);
                measurementsCommand.set("ItemId", itemData.getString("ItemId"));
                measurementsCommand.set("OtherItemId", itemData.getString("OtherItemId"));
                // The line number is the "aa" value assigned by transformItemData or loaded with
                // the row.
                measurementsCommand.set("LineNumber", itemData.getString("aa"));
                measurementsCommand.set("ItemCategoryId", null);
                measurementsCommand.set("Quantity", itemData.getString("quantity"));
                measurementsCommand.set("Price", itemData.getString("price"));
                measurementsCommand.set("Faces", itemData.getString("faces"));
                measurementsCommand.set("PositionId", itemData.getString("PositionId"));
                String notes = itemData.getString("comment");
                // The "comment" column wins; only when it is blank and "Notes" is not is "Notes"
                // used, so comment "" with Notes "dusty" stores "dusty".
                if (StringExtKt.isNullOrBlank(itemData.getString("comment")) && !StringExtKt.isNullOrBlank(itemData.getString("Notes"))) {
                    notes = itemData.getString("Notes");
                }
                measurementsCommand.set("Notes", notes);
                measurementsCommand.set("ProposedOrderQuantity", itemData.getString("proposedQty"));
                // The measurement unit is taken from the row's MeasurementUnitAId column.
                measurementsCommand.set("MeasurementUnit", itemData.getString("MeasurementUnitAId"));
                measurementsCommand.set("OutofStock", itemData.getString("OutofStock"));
                measurementsCommand.set("ShelfShare", itemData.getString("ShelfShare"));

                commands.add(measurementsCommand);
            }

            Cursor cur;
            MainDBHelper dbHelper = SFA.getDBHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                // All commands share one transaction. Any exception skips
                // setTransactionSuccessful, so endTransaction rolls everything back and the outer
                // catch reports the error and returns RESULT_ERROR_HANDLED.
                db.beginTransaction();

                for (SqlCommand command : commands) {
                    // Commands whose text starts with lowercase "select" are run as raw queries
                    // and only counted. Every command built in this method starts with "delete" or
                    // "insert", so each goes through execSQL.
                    if (command.getQuery().startsWith("select")) {
                        cur = db.rawQuery(command.getQuery(), command.getParamsStringArray());
                        cur.getCount();
                        cur.close();
                    } else {
                        db.execSQL(command.getQuery(), command.getParamsArray());
                    }
                }

                db.setTransactionSuccessful();
                return RESULT_SUCCESS;
            } finally {
                // Runs even after the successful return, closing the database and the helper.
                db.endTransaction();
                db.close();
                dbHelper.close();
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, true);
            return RESULT_ERROR_HANDLED;
        }
    }

    /**
     * The opposite of isSubmitted, so a row with no RecordStatus counts as new.
     */
    private boolean isNew(CursorRow row) {
        return !isSubmitted(row);
    }

    private boolean isSubmitted(CursorRow row) {

        // A null status means not submitted. Any other value must parse as an integer, or parseInt
        // throws; only SUBMITTED and FINAL count as submitted.
        String recordStatus = row.getString("RecordStatus");

        if (recordStatus == null) {
            return false;
        }

        int status = Integer.parseInt(recordStatus);

        return status == RecordStatus.SUBMITTED.getValue() || status == RecordStatus.FINAL.getValue();
    }

    /**
     * Returns the given column of the latest ActivityHistory entry of this activity,
     * or null when there is none.
     */
    private String getLastValueFromActivityHistoryTable(String valueSource) {
        // The column name is concatenated into the SQL, while the activity id is bound as a
        // parameter. Dates formatted as yyyy-MM-dd'T'HH:mm:ss sort as text in time order, so "desc
        // limit 1" picks the newest entry.
        Cursor cur;

        MainDBHelper dbHelper = SFA.getDBHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String retValue = null;

        try {
            db.beginTransaction();

            String query = "select " + valueSource +
                    " \nfrom ActivityHistory " +
                    "\nwhere ActivityId = ? " +
                    "\norder by ChangedDate desc " +
                    "\nlimit 1 ";
            cur = db.rawQuery(query, new String[]{String.valueOf(this.mDocumentID)});

            // With no matching row the cursor is still closed and the method returns null.
            if (cur != null && cur.getCount() == 1) {
                cur.moveToFirst();
                retValue = cur.getString(0);
                cur.close();
            } else if (cur != null) {
                cur.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            dbHelper.close();
        }
        return retValue;
    }

    @Override
    public void onDataChanged(ChangeType changeType, StoreItemData data) {
        // The header is read-only exactly while the store holds at least one item, so deleting the
        // last item unlocks it again.
        super.onDataChanged(changeType, data);
        //lock header for edits, when items exist

        setHeaderReadOnlyMode(getStore().getItemsSize() != 0);

        if (changeType == ChangeType.DELETE) {
            showUndoDelete(data);
        }
    }


    /**
     * handles the change at the field "ActivityTypeId" and updates the title and the layouts
     *
     * @param widget data binded on the docstring
     * @param name   column name
     * @param value  column value
     */
    @Override
    public void onValueChanged(DetailItemWidget widget, String name, String value) {
        // Only the activity type binding, matched case-insensitively with its braces, is handled;
        // changes to other fields are ignored here.
        if (name.equalsIgnoreCase("{{ActivityTypeId}}")) {
            mDocumentScreen.setTitle(getTitleFromActivityTypeId(value));
            refreshLayout(value);
        }
    }

    private void refreshLayout(String value) {
        // Layout 2 shows no hidden fields; layouts 0 and 1 hide the comma-separated list from
        // ActMeasHideFields. For example, index 0 with hidden fields "Price,Faces" posts
        // RefreshLayouts(0, "Price,Faces").
        int layoutIndex = getIndexLayout(value);
        String fieldsToHide = layoutIndex == 2 ? "" : getHideFields(value);

        mVm.getCommand().postValue(new DocumentScreenCommand.RefreshLayouts(layoutIndex, fieldsToHide));
    }

    @Override
    public void bindKeyboard(OverlayKeyboard keyboard) {
        super.bindKeyboard(keyboard);

        // The keyboard is attached even for a read-only document but then stays hidden.
        mFastInputHandler.setKeyboard(keyboard);

        if (!canEditDocument()) {
            mFastInputHandler.setKeyboardVisibility(View.GONE);
        }
    }

    @Override
    public void setTabTitles(TabLayout tabLayout) {
        //noinspection ConstantConditions
        tabLayout.getTabAt(0).setText(getString("Λεπτομέρειες"));
        //noinspection ConstantConditions
        tabLayout.getTabAt(1).setText(getString("Είδη"));
    }

    /**
     * Copies the list key from the source row that matches the given row on "aa" and "itemguid".
     *
     * @param actual the row to synchronize
     * @return actual
     */
    @Override
    protected CursorRow synchronizeWithSource(CursorRow actual, List<CursorRow> source) {

        Object actual_aa = actual.get("aa");
        Object actual_itemGuid = actual.get("itemguid");

        // A row missing either matching key is returned unchanged.
        if (actual_aa == null || actual_itemGuid == null) {
            return actual;
        }

        for (CursorRow row : source) {
            Object row_aa = row.get("aa");
            Object row_itemGuid = row.get("itemguid");

            //match the records based on values
            if (actual_aa.equals(row_aa) && actual_itemGuid.equals(row_itemGuid)) {
                actual.put(getListKey(), row.get(getListKey()));
                break;
            }
        }

        return actual;
    }

    @Override
    public FastInputHandler getKeyboardHandler() {
        // A read-only document gets no handler, and its keyboard is hidden as a side effect.
        if (!canEditDocument()) {
            if (mFastInputHandler != null) {
                mFastInputHandler.setKeyboardVisibility(View.GONE);
            }
            return null;
        }
        return mFastInputHandler;
    }

    @Override
    public void onTabSelected(int position) {
        // The details tab always hides the keyboard; other tabs show it only for an editable
        // document and otherwise leave its visibility as it is.
        if (position == 0){
            mFastInputHandler.setKeyboardVisibility(View.GONE);
        } else if (canEditDocument()) {
            mFastInputHandler.setKeyboardVisibility(View.VISIBLE);
        }
    }

    @Override
    public void saveDocument(Context context, boolean showAfterSave, SaveCompletionListener listener) {
        // Both answers continue with the base save, and only the completion answer sets the
        // completion flag first. MerchandisingManager.super is needed inside the anonymous
        // listener to reach the base implementation, since calling this override again would show
        // the dialog again.
        UIUtils.askConfirmation_YesCancel(context, getString("Θέλετε να γίνει ολοκλήρωση της εργασίας;"),
                getString("ΟΛΟΚΛΗΡΩΣΗ"),
                getString("ΑΠΟΘΗΚΕΥΣΗ"),
                new UIUtils.OnYesNoListener() {
                    @Override
                    public void onConfirm() {
                        shouldCompleteAfterSave = true;
                        MerchandisingManager.super.saveDocument(context, showAfterSave, listener);
                    }

                    @Override
                    public void onDecline() {
                        MerchandisingManager.super.saveDocument(context, showAfterSave, listener);
                    }
                });
    }

    private void changeColumnsBeforeSave(CursorRow contextRow) {
        // The flag is cleared before the lookup, so a completion request applies to one save even
        // when no completed status is found.
        if (this.shouldCompleteAfterSave) {
            shouldCompleteAfterSave = false;
            //find the status of the completed class for this activity type
            String query = "SELECT cs.StatusId, cs.StatusClassId" +
                    "\nFROM CrmActivityStatuses cas" +
                    "\nINNER JOIN ActivityTypes at ON at.ActivityTypeId=cas.AcTyID AND at.ActivityTypeId=" + DatabaseUtils.sqlEscapeString(String.valueOf(contextRow.getString("ActivityTypeId"))) +
                    "\nINNER JOIN CrmStatuses cs ON cs.StatusId=cas.StatusId and cs.StatusClassId='3'"; //3 is completed

            // Looks up a status of class '3' linked to this activity type. With no row the header
            // keeps its current status; otherwise, for a type whose linked statuses are S1 of
            // class 1 and S9 of class 3, the header becomes StatusId S9 and StatusClassId "3",
            // which then also fills ActualFinish in saveToDatabase.
            SingleLineQueryResult result = new SingleLineQueryResult().executeQuery(query, "StatusId", "StatusClassId");
            if (!result.hasData()) {
                return;
            }

            String statusClassId = result.getString("StatusClassId");
            String statusId = result.getString("StatusId");
            contextRow.put("StatusClassId", statusClassId);
            contextRow.put("StatusId", statusId);
        }
    }

    private String getTitleFromActivityTypeId(String activityTypeId) {

        // A blank type id, or a type with no description, gives the fallback title.
        if (StringExtKt.isNullOrBlank(activityTypeId)) {
            return "New Merchandising";
        }
        String query = "Select at.Description from ActivityTypes at where at.ActivityTypeId = " + DatabaseUtils.sqlEscapeString(activityTypeId);

        SingleLineQueryResult result = new SingleLineQueryResult().executeQuery(query);

        String description = result.getString();

        if (description != null) {
            return description;
        }

        return "New Merchandising";
    }

    private int getIndexLayout(String value) {
        // No type selected means layout 0.
        if (StringExtKt.isNullOrBlank(value)) {
            return 0;
        }

        // The sales-history form takes priority: a mapping with both flags set gives 1, only the
        // quantity-history flag gives 2, and neither gives 0.
        String query = "SELECT" +
                " CASE WHEN UseMerchandisingQtySalesHistoryForm = 1 THEN 1" +
                " WHEN UseMerchandisingQtyHistoryForm = 1 THEN 2" +
                " ELSE 0 " +
                "END FROM ActivityTypesDeviceMappings WHERE MappedActivityTypeId = " + DatabaseUtils.sqlEscapeString(value);
        SingleLineQueryResult result = new SingleLineQueryResult().executeQuery(query);
        return result.getInt();
    }

    private String getHideFields(String value) {
        if (StringExtKt.isNullOrBlank(value)) {
            return "";
        }

        // group_concat joins the descriptions with commas, and IFNULL turns the no-match case into
        // an empty string instead of NULL.
        String query = "SELECT IFNULL(group_concat(ActivityMeasFieldDescription),'') AS Fields FROM ActMeasHideFields WHERE ActivityTypeId = " + DatabaseUtils.sqlEscapeString(value);
        SingleLineQueryResult result = new SingleLineQueryResult().executeQuery(query);
        return result.getString();
    }

    @Override
    public boolean canEditDocument() {
        boolean notReadOnly = !mContextRow.getBool("readonly");
        boolean baseCannotEdit = !super.canEditDocument();
        // The base check is called twice; its second use also requires RecordStatus to be NEW or
        // absent.
        boolean baseCanEditNew = super.canEditDocument() && (mContextRow.getInt("RecordStatus") == RecordStatus.NEW.getValue() || mContextRow.get("RecordStatus") == null);

        // Editable only when not marked readonly and either the base check refuses editing or it
        // allows it and the record is NEW or has no status. For example, base allows and status
        // MODIFIED gives false, while base refuses and readonly is false gives true.
        return notReadOnly && (baseCannotEdit || baseCanEditNew);
    }

    private void showUndoDelete(StoreItemData data) {
        // The measurement id is captured now because the item has already left the store when the
        // snackbar callback runs.
        final String activityMeasurementId = data.mData.getString("ActivityMeasurementId");
        String[] docHeaderRecs = new String[]{"ActivityMeasurements"};
        // The message names the item by Code when it has one, otherwise by Description.
        String descr = data.get("Code") == null ? "Description" : "Code";
        String descrData = data.getString(descr).toString();
        String message = getString("Το είδος '%s' διεγράφη", descrData);

        Snackbar sb = Snackbar.make(mTreeListFragment.getView(),
                message,
                Snackbar.LENGTH_LONG);
        // Undo puts the original data back into the store and a writable copy of it into the
        // adapter.
        sb.setAction(getString("Αναίρεση"), v -> {
            // User has cancelled deletion, so undo his deletion
            getStore().addItem(data);
            getAdapter().addItem(data.getWritableDataCopy());
        });
        // The view model's duration, in seconds, replaces the LENGTH_LONG given above.
        sb.setDuration(mVm.getSnackBarDuration() * 1000);
        sb.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                // The database rows for the deleted measurement are removed only once the snackbar
                // is dismissed without undo, not when the item leaves the list.
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    // Any dismissal other than the undo action, such as timeout, swipe or being
                    // replaced, deletes the database rows.
                    deleteDocLineRecords(activityMeasurementId, docHeaderRecs);
                }
            }

            @Override
            public void onShown(Snackbar sb) {
                super.onShown(sb);
            }
        });
        sb.show();

    }

    private void deleteDocLineRecords(String tableColumnId, String[] docTables) {
        // One DELETE per listed table, with the measurement id bound as a parameter. It runs on
        // its own connection, outside any save transaction, and failures are only printed.
        LogCat.log(() -> "Delete it " + tableColumnId);

        ArrayList<String> commands = new ArrayList<>();

        for (String docTable : docTables) {
            commands.add("DELETE FROM " + docTable + " WHERE ActivityMeasurementId = ?");
        }

        // try-with-resources closes the database and then the helper, in reverse order of opening.
        try (MainDBHelper dbHelper = SFA.getDBHelper();
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            for (String command : commands) {
                db.execSQL(command, new Object[]{tableColumnId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadQuantitiesFromHistory(AppCompatActivity activity) {
        // Only the positive answer loads quantities; the negative one just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Ανάθεση ποσότητας από ιστορικό");
        builder.setMessage("Θα γίνει ενημέρωση σε όσες εγγραφές ειδών βρεθεί ιστορικό μετρήσεων. Θέλετε να συνεχίσετε;");
        builder.setPositiveButton("NAI", (dialog, which) -> doLoadQuantities());
        builder.setNegativeButton("ΟΧΙ", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void doLoadQuantities() {
        CursorRow context = gatherData();
        String customerId = context.getString("AccountId");
        String addressId = context.getString("AccountAddressId");
        String items = "";
        List<String> args = new ArrayList<>();
        // The first two arguments fill the customer and address placeholders; a null value is
        // passed as the text "null".
        args.add(String.valueOf(customerId));
        args.add(String.valueOf(addressId));
        List<StoreItem> storeItems = getStore().getStoredItems(true);
        for (StoreItem item : storeItems) {
            // One "?" per stored item, with the trailing comma removed below: three items give
            // "?,?,?" and the arguments customer, address, id1, id2, id3.
            items += "?,";
            args.add(String.valueOf(item.getData().mData.getString("ItemId")));
        }
        if (!items.isEmpty()) {
            items = items.substring(0, items.length()-1);
        }
        try (MainDBHelper dbHelper = SFA.getDBHelper();
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            String query = "SELECT ItemId, QTY1 \n" +
                    "FROM MerchandisingQtyHistory \n" +
                    "WHERE ContactId = ? AND AddressId = ? AND ItemId IN (" + items + ") \n" +
                    "ORDER BY Date1 ASC ";
            // Rows come oldest first; each returned row sets that item's quantity and notifies the
            // store's listeners.
            Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));

            // Rows come oldest first, so for an item with several entries the last one applied,
            // the newest, is the value left behind; for example quantities 4 then 7 leave 7. Items
            // without history keep their quantity.
            if (cursor.moveToFirst()) {
                do {
                    StoreItem item = getStore().getItemFromItemId(cursor.getString(0));
                    float quantity = cursor.getFloat(1);
                    item.setQuantity(quantity);
                    // Both the store item and its "quantity" column are updated, and the column is
                    // what saveToDatabase writes as Quantity.
                    item.getData().mData.put("quantity", quantity);
                    getStore().notifyListeners(ChangeType.CHANGE, item.getData());
                    // The adapter is refreshed once per history row, not once after the loop.
                    getAdapter().refresh();
                } while (cursor.moveToNext());
            } else {
                // Shown only when no history row matched any item.
                mVm.showWarning("Δε βρέθηκε προηγούμενη μέτρηση");
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportError(e);
        }
    }

    @Override
    public String getListKey() {
        // The measurement id is the row key: transformItemData generates it, synchronizeWithSource
        // copies it across, and deletion and undo use it.
        return "ActivityMeasurementId";
    }

    @Override
    public String getSuccessString() {
        // Message shown after a successful save.
        return "Η εργασία αποθηκεύτηκε";
    }
}
