/*
 * Lets a user pick contacts, appointments or unassigned activities from a map-backed list, then
 * write new Activities rows, copy existing ones to a new date, or take over an unassigned
 * activity. The intent extras give the company, the first layout and the meeting timings, which
 * onCreate turns into a PlanAppointmentConfiguration. The options menu drives the screen: each
 * layout switch builds a new MapReportFragment, and every later action reads the selection from
 * that fragment's list store. The static currentLayout field decides what the save action does.
 * Map marker callbacks feed the same store, so map and list selection stay in step.
 */
package gr.dorbeno.sfa.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.activities.calendar.CalendarActivity;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab;
import gr.dorbeno.sfa.commands.parsers.ActionsParser;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.maps.mapfragment.MapReportFragment;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.screens.list.CustomListHandler;
import gr.dorbeno.sfa.ui.dialog.GenericDialog;
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions;
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMap;
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMapItem;
import gr.dorbeno.sfa.ui.views.datepicker.DatePickerFragment;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Screen that allows to select one or more contacts plan appointments for them.
 */
public class PlanAppointmentScreenNoRoutes extends BaseActivity implements CursorMap.MarkerListener, ActivityTypeSelector.TypeSelectedListener {

    /**
     * Intent extra keys shared by getIntent and the getters that read the extras back.
     */
    private static final String SNACKBAR_DURATION = "snackbar_duration";
    private static final String RECOMMENDED_LAYOUT = "recommended_layout";
    private static final String AVG_DURATION = "avg_duration";
    private static final String INTERMEDIATE_TIME = "intermediate_time";
    private static final String COMPANY_ID = "company_id";
    /**
     * Dialog ids that dialogFinished matches to tell the legend dialog from the take-over
     * confirmation.
     */
    private static final int LEGEND_DIALOG = 22224;
    private static final int UNASSIGNED_DIALOG_ID = 33333;
    /**
     * Static, so the value is shared by every instance of this screen in the process. It is set by
     * toggleButton and by getRecommendedLayout, and the save action branches on it.
     */
    private static ScreenLayout currentLayout;
    private PlanAppointmentConfiguration mPlanAppointmentConfiguration;
    /**
     * Menu items captured in onCreateOptionsMenu. toggleButton and the select-all helpers change
     * their titles, icons and visibility, so they must not run before the menu is inflated.
     */
    MenuItem searchItem, toggleItem, mToggleTreeItem, selectAllItem, pinLegend;
    /**
     * Replaced on every layout switch. All selection reads go through the current instance, so it
     * stays null until the first reloadList.
     */
    private MapReportFragment mapReportFragment = null;

    /**
     * Read by insertToDB. While it holds its DATETIME initial value, the hour and minute of the
     * picked date are kept, and only DATE mode resets them to shift start.
     */
    static DateTimeUtils.DateMode mode = DateTimeUtils.DateMode.DATETIME;

    /**
     * The numeric values match the number carried as a string in the RECOMMENDED_LAYOUT extra. The
     * enum names are also stored as the toggle item's condensed title and parsed back with
     * valueOf.
     */
    private enum ScreenLayout {
        CONTACTS(0),
        APPOINTMENTS(1),
        UNASSIGNED_ACTIVITIES(2);

        private final int value;

        ScreenLayout(int value) {
            this.value = value;
        }

        /**
         * Linear search over the three constants. It returns null for any number other than 0, 1
         * or 2.
         */
        public static ScreenLayout fromValue(int value) {
            for (ScreenLayout type : ScreenLayout.values()) {
                if (value == type.value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Gets the intent.
     *
     * @param context             the context
     * @param companyId           the company id
     * @param recommendedLayout   the recommended appointments tab
     * @param avg_duration        the avg duration
     * @param intermediate_time   the intermediate time
     * @param snackbar_duration   the snackbar duration
     * @return the intent
     */
    public static Intent getIntent(Context context, UUID companyId, String recommendedLayout, String avg_duration, String intermediate_time, int snackbar_duration) {
        // All extras are added only when companyId is non-null. Without one the intent carries
        // none, so getCompanyId yields "" and onCreate falls into its no-company branch.
        Intent intent = new Intent(context, PlanAppointmentScreenNoRoutes.class);
        if (companyId != null) {
            intent.putExtra(COMPANY_ID, companyId.toString());
            intent.putExtra(RECOMMENDED_LAYOUT, recommendedLayout);
            intent.putExtra(AVG_DURATION, avg_duration);
            intent.putExtra(INTERMEDIATE_TIME, intermediate_time);
            intent.putExtra(SNACKBAR_DURATION, snackbar_duration);
        }
        return intent;
    }

    @Override
    public void onInfoWindowClicked(CursorMapItem item) {

    }

    /**
     * Maps a missing or blank extra to "", so callers can embed the result in SQL and pass it on
     * without a null check.
     */
    private String getCompanyId() {
        String id = getIntent().getStringExtra(COMPANY_ID);
        return StringExtKt.isNullOrBlank(id) ? "" : id;
    }

    /**
     * A missing extra throws on isEmpty and an unparsable one throws in parseInt. Both are caught
     * and fall through to CONTACTS, as does an empty string. For example "1" yields APPOINTMENTS
     * and also stores it in currentLayout.
     */
    private ScreenLayout getRecommendedLayout() {
        try {
            String layout = getIntent().getStringExtra(RECOMMENDED_LAYOUT);
            if (!layout.isEmpty()) {
                currentLayout = ScreenLayout.fromValue(Integer.parseInt(layout));
                return currentLayout;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ScreenLayout.CONTACTS;
    }

    /**
     * There are three outcomes. A numeric extra is used as is, for example "45" gives 45. An empty
     * extra reads ActivityAverageDuration from the company's Configs row, and a missing row gives
     * 0. A null or non-numeric extra throws, is caught, and gives 60.
     */
    private Integer getAvgDuration() {
        try {
            String avg_duration = getIntent().getStringExtra(AVG_DURATION);
            if (!avg_duration.isEmpty()) {
                return Integer.parseInt(avg_duration);
            } else {
                SingleLineQueryResult sl = new SingleLineQueryResult();
                // The company id is quoted with sqlEscapeString before being joined into the query
                // text.
                sl.executeQuery("SELECT * FROM Configs WHERE CompanyId = " + DatabaseUtils.sqlEscapeString(getCompanyId()), "ActivityAverageDuration");
                return sl.hasData() ? sl.getInt("ActivityAverageDuration") : 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 60;
    }

    /**
     * Mirrors getAvgDuration for the pause between meetings, using
     * ActivityAverageMeantimeDuration. It falls back to 30 when the extra is null or unparsable,
     * and to 0 when the Configs row is missing.
     */
    private Integer getIntermediateTime() {
        try {
            String intermediate_time = getIntent().getStringExtra(INTERMEDIATE_TIME);
            if (!intermediate_time.isEmpty()) {
                return Integer.parseInt(intermediate_time);
            } else {
                SingleLineQueryResult sl = new SingleLineQueryResult();
                sl.executeQuery("SELECT * FROM Configs WHERE CompanyId = " + DatabaseUtils.sqlEscapeString(getCompanyId()), "ActivityAverageMeantimeDuration");
                return sl.hasData() ? sl.getInt("ActivityAverageMeantimeDuration") : 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 30;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must hold plan_appointment_content_frame, which reloadList fills with the
        // map/list fragment.
        setContentView(R.layout.activity_plan_appointment);

        // Allow error / loading receiving
        getFunctionalityManager()
                .enableErrorReceiving(this)
                .enableLoadingIndication(this);

        // Only intermediateTime starts at -1; avgDuration is set in both branches before use.
        int avgDuration, intermediateTime = -1;
        // Timings are resolved only when a company id was passed. Without one the configuration is
        // built from 0 and -1.
        if (!StringExtKt.isNullOrBlank(getCompanyId())) {
            avgDuration = getAvgDuration();
            intermediateTime = getIntermediateTime();
            // A zero from either source resets both values, not just the zero one. With an average
            // duration of 45 and a meantime of 0, the screen still uses 60 and 30, and the toast
            // tells the user defaults are applied.
            if (avgDuration == 0 || intermediateTime == 0) {
                showToast("Μία ή και οι 2 παράμετροι του χάρτη είναι μηδέν, έτσι θα χρησιμοποιηθούν προκαθορισμένες τιμές.", Toast.LENGTH_LONG);
                avgDuration = 60;
                intermediateTime = 30;
            }
            int finalAvgDuration = avgDuration;
            int finalIntermediateTime = intermediateTime;
            LogCat.log(() -> "Times = AVGDur = " + finalAvgDuration + " MeanTime = " + finalIntermediateTime);
        } else {
            avgDuration = 0;
        }
        // Every later time calculation (picker preset, meeting length, gap, shift end) reads from
        // this object, so it has to exist before any menu action runs.
        mPlanAppointmentConfiguration = new PlanAppointmentConfiguration(avgDuration, intermediateTime);
    }

    /**
     * Adds the marker's row to the list store's selection and redraws the list, so a map tap
     * mirrors a list tap.
     */
    @Override
    public void onMarkerClicked(CursorMapItem item) {
        CursorRow selectedRow = item.getData();
        mapReportFragment.getmListHandler().getAdapter().getStore().selectItem(selectedRow);
        mapReportFragment.getmListHandler().getAdapter().notifyDataSetChanged();
    }

    /**
     * A multi-marker selection replaces the whole list selection rather than adding to it. An
     * empty marker list leaves the current selection as it is.
     */
    @Override
    public void onMarkersSelected(ArrayList<CursorMapItem> selectedMarkers) {
        if (!selectedMarkers.isEmpty()) {
            mapReportFragment.getmListHandler().getAdapter().getStore().clearSelectedItems();
            for (CursorMapItem markerItem : selectedMarkers) {
                CursorRow cRow = markerItem.getData();
                mapReportFragment.getmListHandler().getAdapter().getStore().selectItem(cRow);
            }
            mapReportFragment.getmListHandler().getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are only captured here. Their state is set later by toggleButton when
        // onPrepareOptionsMenu runs.
        getMenuInflater().inflate(R.menu.plan_appointments_no_routes, menu);
        searchItem = menu.findItem(R.id.search_filter);
        toggleItem = menu.findItem(R.id.appoints_list);
        selectAllItem = menu.findItem(R.id.select_all);
        pinLegend = menu.findItem(R.id.pin_legend);
        mToggleTreeItem = menu.findItem(R.id.toggle_tree);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs every time the menu is prepared, so the recommended layout is only applied
        // while no list fragment has been built yet.
        if (mapReportFragment == null) {
            // toggleButton ends in reloadList, which assigns mapReportFragment, so this branch
            // runs once per activity instance.
            toggleButton(getRecommendedLayout());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base activity consumes stop here. Every other path returns true, even for ids
        // none of the checks below match.
        if (super.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == R.id.search_filter) {
            mapReportFragment.getListFragment().toggleSearchView();
        }
        if (item.getItemId() == R.id.save_appointments) {
            // Saving is refused unless the @allowWork binding resolves to exactly "1".
            if (!checkAllowWork()) {
                ErrorReporter.showMessage("Παρακαλώ ξεκινήστε την βάρδια σας πριν εκτελέσετε οποιαδήποτε ενέργεια");
                return true;
            }
            ArrayList<StoreItem> selectedItems = mapReportFragment.getmListHandler().getAdapter().getStore().getSelectedItems();
            if (!selectedItems.isEmpty()) {
                // The save action depends on the layout. For contacts it first asks for an
                // activity type, and the answer comes back through onTypeSelected. For
                // appointments it copies the selection to a new date. For unassigned activities it
                // asks for confirmation, handled in dialogFinished.
                if (currentLayout == ScreenLayout.CONTACTS) {
                    new ActivityTypeSelector(this).show(this, getCompanyId(), selectedItems.size());
                } else if (currentLayout == ScreenLayout.APPOINTMENTS) {
                    // The random UUID is never read on the reschedule path, because
                    // createActivities only uses selectedType when rescheduleActivities is false.
                    createActivities(UUID.randomUUID(), true);
                } else if (currentLayout == ScreenLayout.UNASSIGNED_ACTIVITIES) {
                    GenericDialogExtensions
                            .buildMessage(UNASSIGNED_DIALOG_ID, getString("Θέλετε να αναλάβετε τη δραστηριότητα;"))
                            .setButtons(getString("Ναι"), null, getString("Όχι"))
                            .show(this);
                }
            } else {
                Toast.makeText(this, getString("Παρακαλώ επιλέξτε τουλάχιστον μια εγγραφή από τη λίστα"), Toast.LENGTH_SHORT).show();
            }
        }
        if (item.getItemId() == R.id.select_all) {
            toggleSelectButton();
        }
        if (item.getItemId() == R.id.appoints_list) {
            // The condensed title holds the name of the next layout, written by toggleButton, so
            // one button cycles from CONTACTS to APPOINTMENTS, then to UNASSIGNED_ACTIVITIES when
            // @allowService is "1" or else back to CONTACTS, and from UNASSIGNED_ACTIVITIES to
            // CONTACTS.
            toggleButton(ScreenLayout.valueOf(toggleItem.getTitleCondensed().toString()));
        }
        if (item.getItemId() == R.id.pin_legend) {
            GenericDialog.builder(LEGEND_DIALOG)
                    .setLayout(R.layout.pin_legend)
                    .setTitle(getString("Υπόμνημα πινέζας"))
                    .setButtons(true, false, false)
                    .show(this);
        }

        if (item.getItemId() == R.id.toggle_tree) {
            mapReportFragment.getListFragment().toggleCategoriesTree();
        }
        return true;
    }

    /**
     * Sets the action-bar title as a side effect. The tab lists contact addresses keyed by
     * ContactAddressId, with Latitude and Longitude as marker coordinates.
     */
    private MapTab getContactsMapTab() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString("Διευθύνσεις επαφών"));
        }
        return new MapTab("", "", 0, "", null, "ContactAddressId", "anew/sites/map_list_from_customer_plan_appointments.vwd", "Latitude", "Longitude", true);
    }

    /**
     * Same shape as the contacts tab but keyed by ActivityId and backed by the appointments view
     * file.
     */
    private MapTab getAppointsMapTab() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString("Συναντήσεις"));
        }
        return new MapTab("", "", 0, "", null, "ActivityId", "anew/sites/map_list_plan_appointments.vwd", "Latitude", "Longitude", true);
    }

    /**
     * Differs from the appointments tab in its view file and in passing false as the last MapTab
     * argument.
     */
    private MapTab getUnassignedActivitiesMapTab() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString("Εργασίες χωρίς ανάθεση"));
        }
        return new MapTab("", "", 0, "", null, "ActivityId", "anew/sites/map_list_plan_unassigned_activities.vwd", "Latitude", "Longitude", false);
    }

    /**
     * Only the exact string "1" allows work. Null or any other value blocks the save action.
     */
    private boolean checkAllowWork() {
        String val = DataBindingResolver.resolve("@allowWork");
        if (val == null) {
            return false;
        }
        return val.equals("1");
    }

    private boolean allowService() {
        String val = DataBindingResolver.resolve("@allowService");
        if (val == null) {
            return false;
        }
        return val.equals("1");
    }

    private void selectAllItems() {
        // Selection is delegated to the list handler. The menu item switches to its cancel state
        // only when the handler reports the items stored, and a refine request opens the search
        // view instead.
        mapReportFragment.getmListHandler().storeAllItems(getSupportFragmentManager(), 100, false, new CustomListHandler.SelectAllItemListener() {
            @Override
            public void onItemsStored() {
                selectAllItem.setTitle(getString("Ακύρωση"));
                selectAllItem.setIcon(R.drawable.ic_cancel);
            }

            @Override
            public void onRefineNeeded() {
                mapReportFragment.getListFragment().toggleSearchView();
            }

            @Override
            public void onAbort() {

            }
        });
    }

    /**
     * Clears the whole selection and puts the item back into its "select all" state, which
     * toggleSelectButton later checks.
     */
    private void deselectAllItems() {
        mapReportFragment.getmListHandler().clearStore();
        selectAllItem.setTitle(getString("Επιλογή όλων"));
        selectAllItem.setIcon(R.drawable.ic_select_all);
    }

    private void toggleSelectButton() {
        // The menu item's title acts as the state flag. Any title other than the localized "select
        // all" text is treated as the cancel state.
        if (selectAllItem.getTitle().equals(getString("Επιλογή όλων"))) {
            selectAllItems();
        } else {
            deselectAllItems();
        }
    }

    /**
     * Each branch points the toggle item at the next layout and sets which helper items show. For
     * APPOINTMENTS the next target depends on allowService at the moment of the switch.
     */
    private void toggleButton(ScreenLayout type) {
        if (type == ScreenLayout.CONTACTS) {
            toggleItem.setTitle(getString("Συναντήσεις"));
            toggleItem.setIcon(R.drawable.ic_calendar);
            toggleItem.setTitleCondensed(ScreenLayout.APPOINTMENTS.toString());
            mToggleTreeItem.setVisible(true);
            selectAllItem.setVisible(true);
        }
        if (type == ScreenLayout.APPOINTMENTS) {
            if (allowService()) {
                toggleItem.setTitle(getString("Εργασίες χωρίς ανάθεση"));
                toggleItem.setIcon(R.drawable.ic_service);
                toggleItem.setTitleCondensed(ScreenLayout.UNASSIGNED_ACTIVITIES.toString());
                selectAllItem.setVisible(true);
            } else {
                toggleItem.setTitle(getString("Επαφές"));
                toggleItem.setIcon(R.drawable.ic_contact);
                toggleItem.setTitleCondensed(ScreenLayout.CONTACTS.toString());
                selectAllItem.setVisible(false);
            }
            mToggleTreeItem.setVisible(false);
        }
        if (type == ScreenLayout.UNASSIGNED_ACTIVITIES) {
            toggleItem.setTitle(R.string.recommended_layout_contacts);
            toggleItem.setIcon(R.drawable.ic_contact);
            toggleItem.setTitleCondensed(ScreenLayout.CONTACTS.toString());
            mToggleTreeItem.setVisible(false);
            selectAllItem.setVisible(false);
        }
        // The list is rebuilt before currentLayout changes, so code running during the reload
        // still sees the previous layout.
        reloadList(type);
        currentLayout = type;
        // A rebuilt list starts with the menu back in its initial "select all" state.
        selectAllItem.setTitle(getString("Επιλογή όλων"));
        selectAllItem.setIcon(R.drawable.ic_select_all);
    }

    private void reloadList(ScreenLayout type) {
        // A null type would throw here, since switching on a null enum reference raises a
        // NullPointerException.
        switch (type) {
            case CONTACTS:
                reloadList(getContactsMapTab());
                break;
            case APPOINTMENTS:
                reloadList(getAppointsMapTab());
                break;
            case UNASSIGNED_ACTIVITIES:
                reloadList(getUnassignedActivitiesMapTab());
                break;
            default:
                break;
        }
    }

    /**
     * Each call creates a new fragment with an empty CursorRow and the company id and swaps it
     * into the frame. From then on the field points to the new instance.
     */
    private void reloadList(MapTab mapTab) {
        mapReportFragment = MapReportFragment.newInstance(mapTab, new CursorRow(), null, getCompanyId());
        getSupportFragmentManager().beginTransaction().replace(R.id.plan_appointment_content_frame, mapReportFragment).commit();
    }

    /**
     * Presets the date picker to today at the shift start hour and minute with seconds cleared.
     * The picked date then goes either to rescheduling the selection or to inserting new
     * activities of selectedType.
     */
    private void createActivities(UUID selectedType, boolean rescheduleActivities) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mPlanAppointmentConfiguration.getStartShiftTime().getDateTimeHour());
        calendar.set(Calendar.MINUTE, mPlanAppointmentConfiguration.getStartShiftTime().getDateTimeMinute());
        calendar.set(Calendar.SECOND, 0);

        DatePickerFragment.getInstance(DateTimeUtils.DateMode.DATE, calendar.getTime(), true).setOnDatePickedListener(new DatePickerFragment.DatePickedListener() {

            @Override
            public void onDatePicked(Date date) {
                // The selection is read again when the date is picked, not when the picker opened,
                // so changes made in between count.
                if (rescheduleActivities) {
                    if (!checkAllDates(date)) {
                        Toast.makeText(PlanAppointmentScreenNoRoutes.this, getString("Λάθος επιλογή ημερομηνίας"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    copyActivitiesToNewDate(mapReportFragment.getmListHandler().getAdapter().getStore().getSelectedItems());
                } else {
                    insertToDB(selectedType, mapReportFragment.getmListHandler().getAdapter().getStore().getSelectedItems(), date);
                }

            }

            public void onCancelSelected() {
            }
        }).show(getSupportFragmentManager());
    }

    /**
     * Sorts in place by StartDate ascending and returns the same list. A pair that fails to parse
     * compares as equal and keeps no defined order.
     */
    private ArrayList<StoreItem> sortList(ArrayList<StoreItem> selectedItems) {
        Collections.sort(selectedItems, (o1, o2) -> {
            try {
                FastDateFormat sdf = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date EventdateL = sdf.parse(o1.getData().mData.getString("StartDate"));
                Date EventdateR = sdf.parse(o2.getData().mData.getString("StartDate"));
                return EventdateL.compareTo(EventdateR);
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        });
        return selectedItems;
    }

    /**
     * Moves the selection in time while keeping the spacing between the items. differenceDays[0]
     * is 0, and entry i is the working-day count from getWorkingDaysBetweenTwoDates between sorted
     * items i-1 and i. For three items it is [0, gap01, gap12]. The new StartDate and FinishDate
     * are written into each row, and the sorted list goes back to the store for
     * copyActivitiesToNewDate. The final return true is reached on every path, a ParseException
     * included, after logging it.
     */
    private boolean checkAllDates(Date date) {
        try {
            SimpleDateFormat dateFormat = DateFormatCacher.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Sorting first matters because each day gap is measured between neighbours in start
            // order.
            ArrayList<StoreItem> safeList = sortList(mapReportFragment.getmListHandler().getAdapter().getStore().getSelectedItems());

            ArrayList<Integer> differenceDays = new ArrayList<>();
            differenceDays.add(0);
            // Only adjacent pairs are measured, so differenceDays ends with one entry per item.
            for (int i = 0; i < safeList.size(); i++) {
                int j = i + 1;
                if (j < safeList.size()) {
                    Date dateL = dateFormat.parse(safeList.get(i).getData().mData.getString("StartDate"));
                    Date dateR = dateFormat.parse(safeList.get(j).getData().mData.getString("StartDate"));
                    differenceDays.add(DateTimeUtils.getWorkingDaysBetweenTwoDates(dateL, dateR));
                }
            }
            // Each item is placed relative to the previous item's new dates
            Date compareDate = date;
            // date is the running base for start times and compareDate for finish times. Each
            // iteration shifts both by that item's gap, so item i lands gap(i) days after where
            // item i-1 landed.
            for (int i = 0; i < safeList.size(); i++) {
                Date currentStartDate = dateFormat.parse(safeList.get(i).getData().mData.getString("StartDate"));
                Date currentFinishDate = dateFormat.parse(safeList.get(i).getData().mData.getString("FinishDate"));
                Date newStartDate = DateTimeUtils.copyTimeOnly(currentStartDate, date);
                Date newFinishDate = DateTimeUtils.copyTimeOnly(currentFinishDate, compareDate);
                date = DateTimeUtils.addDays(newStartDate, differenceDays.get(i));
                compareDate = DateTimeUtils.addDays(newFinishDate, differenceDays.get(i));

                // A new start on a weekend is pushed forward one day at a time, with the finish
                // moved by the same amount. The shift carries into the next item's base, so later
                // items never land before it.
                while (DateTimeUtils.isWeekendDay(date)) {
                    date = DateTimeUtils.addOneDay(date);
                    compareDate = DateTimeUtils.addOneDay(compareDate);
                }
                safeList.get(i).getData().mData.put("StartDate", dateFormat.format(date));
                safeList.get(i).getData().mData.put("FinishDate", dateFormat.format(compareDate));
            }

            mapReportFragment.getmListHandler().getAdapter().getStore().addAllSelectedItems(safeList);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Inserts one new Activities row for each item, with a fresh ActivityId, the item's rewritten
     * dates and copied account, owner and text fields. StatusClassId is always "6" and
     * RecordStatus is "-1". The status is the first by OrderNo among those of the type whose class
     * is 1 or 6. No transaction wraps the loop, so an exception leaves the rows already inserted
     * in place and is only printed.
     */
    private void copyActivitiesToNewDate(ArrayList<StoreItem> list) {
        try {

            MainDBHelper dbHelper = new MainDBHelper(PlanAppointmentScreenNoRoutes.this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            for (StoreItem item : list) {
                String activityId = UUID.randomUUID().toString();
                // The type id comes from the stored row and is quoted with sqlEscapeString.
                String sql = "SELECT cs.StatusId \nFROM CrmActivityStatuses cas \nLEFT JOIN CrmStatuses cs ON cas.StatusId = cs.StatusId \nWHERE cas.AcTyID = " + DatabaseUtils.sqlEscapeString(item.getData().getString("ActivityTypeId")) + " AND cs.StatusClassId IN (1,6) \nORDER BY cas.OrderNo ASC \nLIMIT 1";
                SingleLineQueryResult queryResult = new SingleLineQueryResult();
                queryResult.executeQuery(sql);
                String statusId = queryResult.getString();
                // These 26 values match the 26 columns and placeholders below in order, with
                // ReferenceNum, CreatedDate, AmountInadvance, Notes, Latitude, Longitude,
                // ActualStart and ActualFinish left null.
                String queryValues[] = new String[]{activityId, item.getData().getString("ActivityTypeId"), item.getData().getString("CreatorId"), item.getData().getString("OwnerId"),
                        item.getData().getString("AccountId"), item.getData().getString("AccountAlert"), item.getData().getString("AccountAddressId"), item.getData().getString("Subject"), item.getData().getString("Description"), item.getData().getString("ContactPersonId"),
                        null, null, item.getData().getString("StartDate"), item.getData().getString("FinishDate"), statusId, null, "6",
                        null, null, null, item.getData().getString("Priority"),
                        item.getData().getString("Reminder"), item.getData().getString("CompanyId"), "-1", null, null};
                LogCat.log(() -> "entity_query sql: " + "insert into Activities (ActivityId, ActivityTypeId, CreatorId, OwnerId, AccountId, AccountAlert, AccountAddressId, Subject, Description, ContactPersonId, ReferenceNum, CreatedDate, StartDate, FinishDate, StatusId, " +
                        "AmountInadvance, StatusClassId, Notes, Latitude, Longitude, Priority, Reminder, CompanyId, RecordStatus, ActualStart, ActualFinish) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                        + " params  : " + StringExtKt.joinToString(",", queryValues));
                db.execSQL("insert into Activities (ActivityId, ActivityTypeId, CreatorId, OwnerId, AccountId, AccountAlert, AccountAddressId, Subject, Description, ContactPersonId, ReferenceNum, CreatedDate, StartDate, FinishDate, StatusId, " +
                        "AmountInadvance, StatusClassId, Notes, Latitude, Longitude, Priority, Reminder, CompanyId, RecordStatus, ActualStart, ActualFinish) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", queryValues);
            }

            db.close();
            dbHelper.close();
            // Runs only when every insert succeeded. It then clears the selection and refreshes
            // the fragment so the copied appointments show up.
            Toast.makeText(PlanAppointmentScreenNoRoutes.this, getString(Localization.INSTANCE.translate("Οι συναντήσεις αντιγράφηκαν επιτυχώς")), Toast.LENGTH_SHORT).show();
            deselectAllItems();
            mapReportFragment.refresh();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays the selected contacts out one after another from the picked time. Each gets a
     * meeting-length slot followed by the gap, rolling to the next weekday at shift start when the
     * end hour is reached. Status, status class and owner come from one status query for the type,
     * and the subject from the type's description. All contacts share these values.
     */
    private void insertToDB(UUID ActTyID, ArrayList<StoreItem> list, Date date) {
        MainDBHelper dbHelper = new MainDBHelper(PlanAppointmentScreenNoRoutes.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Seconds are always cleared, so begin and end times come out with ":00" seconds.
        if (mode == DateTimeUtils.DateMode.DATE) {
            calendar.set(Calendar.HOUR_OF_DAY, mPlanAppointmentConfiguration.getStartShiftTime().getDateTimeHour());
            calendar.set(Calendar.MINUTE, mPlanAppointmentConfiguration.getStartShiftTime().getDateTimeMinute());
        }
        calendar.set(Calendar.SECOND, 0);

        // A weekend start moves to Monday before the first slot is formatted.
        checkWeekend(calendar);

        // Cloned before the loop advances calendar, so the calendar screen opens on the first
        // appointment's start.
        Calendar resultCalendar = (Calendar) calendar.clone();
        SingleLineQueryResult statusQuery = new SingleLineQueryResult();
        // Only the first row the query yields is read, so the status is the one with the lowest
        // OrderNo among the rows returned. ResourceId comes from the joined user table and becomes
        // both CreatorId and OwnerId.
        statusQuery.executeQuery("SELECT stat.StatusId, crms.StatusClassId, stat.OrderNo, crms.Description, user.ResourceId FROM CrmActivityStatuses stat\n" +
                "INNER JOIN CrmStatuses crms on crms.StatusId = stat.StatusId LEFT JOIN user user " +
                "WHERE stat.AcTyID='" + ActTyID + "'\n" +
                "ORDER BY stat.OrderNo", "StatusId", "StatusClassId", "ResourceId");

        SingleLineQueryResult defaultSubject = new SingleLineQueryResult();
        defaultSubject.executeQuery("SELECT Description\n" +
                " FROM ActivityTypes at\n" +
                " WHERE at.ActivityTypeId='" + ActTyID + "'", "Description");
        String subject = defaultSubject.getString("Description");

        String statusId = statusQuery.getString("StatusId");
        int statusClassId = statusQuery.getInt("StatusClassId");
        String resourceId = statusQuery.getString("ResourceId");
        // Worked example with a 09:00 start, 1h0m meetings, a 0h30m gap and an end hour of 17, on
        // a Friday: the slots run 09:00-10:00, 10:30-11:30 and so on. After 16:30-17:30 the clock
        // is at 18:00. That is at least 17, so goToNextDay moves it to Saturday 09:00 and
        // checkWeekend moves it on to Monday 09:00.
        for (StoreItem selectedItem : list) {
            StoreItemData itemData = selectedItem.getData();
            String beginDate = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            calendar.add(Calendar.HOUR_OF_DAY, mPlanAppointmentConfiguration.getMeetingDuration().getDateTimeHour());
            calendar.add(Calendar.MINUTE, mPlanAppointmentConfiguration.getMeetingDuration().getDateTimeMinute());
            String endDate = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            // The bindings are resolved on every iteration, with the values current at that
            // moment.
            String CompanySiteId = DataBindingResolver.resolve("@CompanySiteId");
            String WarehouseId = DataBindingResolver.resolve("@WarehouseId");
            String WorkShiftId = DataBindingResolver.resolve("@workShiftId");
            // These 18 values line up with the 18 columns below. The contact's id and address
            // become AccountId and AccountAddressId, CreatedDate equals StartDate, and Priority is
            // "2".
            String[] queryColumnsActivity = new String[]{UUID.randomUUID().toString(), ActTyID.toString(), itemData.getString("ContactId"), itemData.getString("ContactAddressId"),
                    subject, beginDate, beginDate, endDate, String.valueOf(statusClassId),
                    String.valueOf(RecordStatus.NEW.getValue()), resourceId, resourceId, statusId, "2", getCompanyId(), CompanySiteId,
                    WarehouseId, WorkShiftId};
            LogCat.log(() -> "entity_query sql: " + "insert into Activities (ActivityId, ActivityTypeId, AccountId, AccountAddressId, Subject, CreatedDate, StartDate, FinishDate, StatusClassId, RecordStatus, CreatorId, OwnerId, StatusId, Priority, CompanyId, CompanySiteId, WarehouseId, WorkShiftId) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                    + " params  : " + StringExtKt.joinToString(",", queryColumnsActivity));

            db.execSQL("insert into Activities (ActivityId, ActivityTypeId, AccountId, AccountAddressId, Subject, CreatedDate, StartDate, FinishDate, StatusClassId, RecordStatus, CreatorId, OwnerId, StatusId, Priority, CompanyId, CompanySiteId, WarehouseId, WorkShiftId) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", queryColumnsActivity);
            calendar.add(Calendar.HOUR_OF_DAY, mPlanAppointmentConfiguration.getTimeBetweenMeetings().getDateTimeHour());
            calendar.add(Calendar.MINUTE, mPlanAppointmentConfiguration.getTimeBetweenMeetings().getDateTimeMinute());
            // Only the hour is compared. With an end hour of 17 a slot may start at 16:59 and run
            // past shift end.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= mPlanAppointmentConfiguration.getEndShiftTime().getDateTimeHour()) {
                goToNextDay(calendar);
            }
        }
        db.close();
        dbHelper.close();
        openCalendarScreen(resultCalendar.getTime(), list.size());
    }

    /**
     * Moves to the next calendar day at shift start, then skips a weekend, so Friday rolls over to
     * Monday.
     */
    private void goToNextDay(Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, mPlanAppointmentConfiguration.getStartShiftTime().getDateTimeHour());
        calendar.set(Calendar.MINUTE, mPlanAppointmentConfiguration.getStartShiftTime().getDateTimeMinute());
        checkWeekend(calendar);
    }

    /**
     * Saturday gains two days and Sunday one, so both land on Monday. Weekdays pass through
     * unchanged, and the time of day is kept.
     */
    private void checkWeekend(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY) {
            calendar.add(Calendar.DATE, 2);
        } else if (day == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Hands the first appointment's time in milliseconds and the number created to the calendar
     * screen, then closes this screen.
     */
    public void openCalendarScreen(Date resultDate, int activityCount) {
        startActivity(CalendarActivity.getIntent(PlanAppointmentScreenNoRoutes.this, resultDate.getTime(), activityCount));
        finish();
    }

    /**
     * Called by ActivityTypeSelector once a type is chosen for the selected contacts. It leads to
     * the date picker and then insertToDB.
     */
    @Override
    public void onTypeSelected(UUID selectedType) {
        createActivities(selectedType, false);
    }

    @Override
    protected boolean dialogFinished(Dialog dialog, int dialogId, int which, Bundle dialogData) {
        // The take-over acts only on the first selected item, and the save path checked that the
        // selection was non-empty before showing this dialog. The owner is changed first, then the
        // activity is opened from the row as it was already loaded.
        if (dialogId == UNASSIGNED_DIALOG_ID) {
            if (which == Dialog.BUTTON_POSITIVE) {
                CursorRow cursorRow = mapReportFragment.getmListHandler().getAdapter().getStore().getSelectedItems().get(0).getData().mData;
                assignedCurrentResource(cursorRow.getString("ActivityId"));
                openExistingActivity(cursorRow);
            }
            return true;
        }
        // Returning true for both known ids marks them handled. Other ids go back to the caller
        // with false.
        if (dialogId == LEGEND_DIALOG) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dialog.dismiss();
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the owner to the ResourceId from the User table. If that table holds several rows,
     * SQLite's scalar subquery takes the first one. Failures are printed and swallowed, and the
     * activity is still opened afterwards.
     */
    private void assignedCurrentResource(String activityId) {
        try {
            MainDBHelper dbHelper = new MainDBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.execSQL("UPDATE Activities SET OwnerId = (SELECT ResourceId FROM User) WHERE ActivityId = ?", new Object[]{activityId});
            db.close();
            dbHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds an action XML string and runs it through the command framework with the row as
     * context. ActivityKindId 4 and 9 differ in the action name, the type, showSignDialog, the
     * duration token, and the casing of the AffectOwnItem key. For any other kind actionName stays
     * empty, and any exception from parsing or executing is only printed.
     */
    private void openExistingActivity(CursorRow item) {
        try {
            String actionName = "";
            String activityKindId = item.getString("ActivityKindId");
            // The field values are escaped before being placed into attribute text.
            if ("4".equals(activityKindId)) {
                actionName =
                        "<action title=\"\" actionName=\"ActivityDetails\" visible=\"false\" command=\"anew/activities/details.vwd\" commandType=\"show\">\n" +
                                "            <param name=\"appointID\" value=\"" + escapeXmlAttr(item.getString("ActivityId")) + "\"/>\n" +
                                "            <param name=\"title\" value=\"" + escapeXmlAttr(item.getString("title")) + "\"/>\n" +
                                "            <param name=\"mode\" value=\"edit\" />\n" +
                                "            <param name=\"type\" value=\"4\" />\n" +
                                "            <param name=\"readonly\" value=\"true\" />\n" +
                                "            <param name=\"isNew\" value=\"false\" />\n" +
                                "            <param name=\"edit\" value=\"true\" />\n" +
                                "            <param name=\"PDFVisibility\" value=\"" + escapeXmlAttr(item.getString("PDFVisibility")) + "\"/>\n" +
                                "            <param name=\"differentOwner\" value=\"" + escapeXmlAttr(item.getString("DifferentOwner")) + "\"/>\n" +
                                "            <param name=\"showSignDialog\" value=\"true\" />\n" +
                                "            <param name=\"duration\" value=\"@getDuration|4\" />\n" +
                                "            <param name=\"ActivityId\" value=\"" + escapeXmlAttr(item.getString("ActivityId")) + "\"/>\n" +
                                "            <param name=\"CustomerId\" value=\"" + escapeXmlAttr(item.getString("ContactId")) + "\"/>\n" +
                                "            <param name=\"CustomerFromTraderId\" value=\"" + escapeXmlAttr(item.getString("CustomerId")) + "\"/>\n" +
                                "            <param name=\"CustomerSiteId\" " + "value=\"" + escapeXmlAttr(item.getString("CustomerSiteId")) + "\"/>\n" +
                                "            <param name=\"ContactPersonId\" value=\"" + escapeXmlAttr(item.get("ContactPersonId")) + "\"/>\n" +
                                "            <param name=\"CompanyId\" value=\"" + escapeXmlAttr(item.get("CompanyId")) + "\"/>\n" +
                                "            <param name=\"AccountAddressId\" value=\"" + escapeXmlAttr(item.get("AccountAddressId")) + "\"/>\n" +
                                "            <param name=\"ActivityAddressId\" value=\"" + escapeXmlAttr(item.get("ContactAddressId")) + "\"/>\n" +
                                "            <param name=\"ContactId\" value=\"" + escapeXmlAttr(item.getString("ContactId")) + "\"/>\n" +
                                "            <param name=\"CurrentAffectOwnItemId\" value=\"" + escapeXmlAttr(item.getString("AffectOwnItemId")) + "\"/>\n" +
                                "        </action>";
            } else if ("9".equals(activityKindId)) {
                actionName =
                        "<action title=\"\" actionName=\"ComplaintDetails\" visible=\"false\" command=\"anew/activities/details.vwd\" commandType=\"show\">\n" +
                                "            <param name=\"appointID\" value=\"" + escapeXmlAttr(item.getString("ActivityId")) + "\"/>\n" +
                                "            <param name=\"title\" value=\"" + escapeXmlAttr(item.getString("title")) + "\"/>\n" +
                                "            <param name=\"mode\" value=\"edit\" />\n" +
                                "            <param name=\"type\" value=\"9\" />\n" +
                                "            <param name=\"readonly\" value=\"true\" />\n" +
                                "            <param name=\"isNew\" value=\"false\" />\n" +
                                "            <param name=\"edit\" value=\"true\" />\n" +
                                "            <param name=\"PDFVisibility\" value=\"" + escapeXmlAttr(item.getString("PDFVisibility")) + "\"/>\n" +
                                "            <param name=\"differentOwner\" value=\"" + escapeXmlAttr(item.getString("DifferentOwner")) + "\"/>\n" +
                                "            <param name=\"showSignDialog\" value=\"false\" />\n" +
                                "            <param name=\"duration\" value=\"@getDuration|9\" />\n" +
                                "            <param name=\"ActivityId\" value=\"" + escapeXmlAttr(item.getString("ActivityId")) + "\"/>\n" +
                                "            <param name=\"CustomerId\" value=\"" + escapeXmlAttr(item.getString("ContactId")) + "\"/>\n" +
                                "            <param name=\"CustomerFromTraderId\" value=\"" + escapeXmlAttr(item.getString("CustomerId")) + "\"/>\n" +
                                "            <param name=\"CustomerSiteId\" " + "value=\"" + escapeXmlAttr(item.getString("CustomerSiteId")) + "\"/>\n" +
                                "            <param name=\"ContactPersonId\" value=\"" + escapeXmlAttr(item.get("ContactPersonId")) + "\"/>\n" +
                                "            <param name=\"CompanyId\" value=\"" + escapeXmlAttr(item.get("CompanyId")) + "\"/>\n" +
                                "            <param name=\"AccountAddressId\" value=\"" + escapeXmlAttr(item.get("AccountAddressId"))  + "\"/>\n" +
                                "            <param name=\"ActivityAddressId\" value=\"" + escapeXmlAttr(item.get("ContactAddressId")) + "\"/>\n" +
                                "            <param name=\"ContactId\" value=\"" + escapeXmlAttr(item.getString("ContactId")) + "\"/>\n" +
                                "            <param name=\"CurrentAffectOwnItemID\" value=\"" + escapeXmlAttr(item.getString("AffectOwnItemID")) + "\"/>\n" +
                                "        </action>";
            }
            XmlPullUtils xmlPullUtils = new XmlPullUtils();
            xmlPullUtils.createParser(actionName);
            // The second argument to createAction is passed through unchanged, and the row
            // supplies the data the command works on.
            CommandExecutor.executeCommand(this, ActionsParser.getInstance().createAction(xmlPullUtils, 1), item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * String.valueOf turns a null field into the text "null". TextUtils.htmlEncode then escapes
     * quotes, ampersands and angle brackets, so a value cannot close the attribute it sits in.
     */
    private static String escapeXmlAttr(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public ArrayList<ContextAction> getCommandActions() {
        // This screen offers no context actions of its own to the base activity.
        return null;
    }
}
