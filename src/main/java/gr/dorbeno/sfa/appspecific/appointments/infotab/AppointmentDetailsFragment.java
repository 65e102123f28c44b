/*
 * Shows an appointment dashboard: it inflates a layout chosen by the command's layout manager,
 * loads the entity row in AsyncUtils' background callback, then builds one view per configured
 * dashboard item and adds only the visible ones. mDataRow is the single row that every item
 * receives; loadEntity replaces it, and refresh passes the new row to every view in mItems. An
 * AppointmentHandler and this fragment, as change listener, are given to appointment items, so
 * onDataChanged leads to a refresh. The asyncActivitiesCanceled flag is set in onStop and cleared
 * in onResume; while it is set, pending UI callbacks skip item setup, and onResume runs that setup
 * later.
 */
package gr.dorbeno.sfa.appspecific.appointments.infotab;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.appspecific.appointments.handlers.AppointmentHandler;
import gr.dorbeno.sfa.appspecific.appointments.handlers.DashboardItemBindingHandler;
import gr.dorbeno.sfa.appspecific.appointments.viewitems.AppointmentItemView;
import gr.dorbeno.sfa.appspecific.global.DashboardFactory;
import gr.dorbeno.sfa.appspecific.layoutmanagers.DashboardLayoutManager;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.dashboard.DashboardFragment;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemFactory;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.async.CanCancelAsyncActivities;
import gr.dorbeno.sfa.utils.data.DataManager;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment acts as DataNeedsUpdateListener for the handler and for items, and as
 * CanCancelAsyncActivities, whose flag the UI callbacks below check.
 */
public class AppointmentDetailsFragment extends DashboardFragment implements AppointmentHandler.DataNeedsUpdateListener, CanCancelAsyncActivities {

    private static final String TAG = "AppointmentDetailsFragment";
    /**
     * Built in setupHandler during the background step, then passed to every AppointmentItemView
     * in initializeItem.
     */
    AppointmentHandler mHandler;
    /**
     * One binding handler is shared by all items; each createDashboardItems call builds a new one.
     */
    private DashboardItemBindingHandler mBindingHandler;
    /**
     * Holds the first row taken from the arguments; getParams never overwrites it once set.
     */
    private CursorRow mInitialData;
    /**
     * Holds every item/view pair from the last createDashboardItems, including hidden ones that
     * were never initialized or added to mItems.
     */
    public ArrayList<DashboardItemInfo> mItemInfos;
    private DashboardLayoutManager mLayoutManager;

    /**
     * True from onStop until the next onResume.
     */
    private boolean asyncActivitiesCanceled;
    /**
     * Set when a UI callback skipped setupItems because of cancellation, so that onResume runs it
     * again.
     */
    private boolean itemsSetupSkipped;


    /**
     * Stores the command under PARAM_DASHBOARDCOMMAND; PARAM_COMMAND_PARAMS is put in only when
     * passedParams is non-null.
     */
    public static AppointmentDetailsFragment newInstance(DashboardCommand dashboardCommand,
                                                         ArrayList<PassedParamForCommand> passedParams) {
        AppointmentDetailsFragment fragment = new AppointmentDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("PARAM_DASHBOARDCOMMAND", dashboardCommand);
        if (passedParams != null) {
            args.putParcelableArrayList("PARAM_COMMAND_PARAMS", passedParams);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getParams();
        mLayoutManager = DashboardFactory.createLayoutManager(getContext(), mDashboardCommand);
        mView = mLayoutManager.inflateLayout(inflater, container);
        // Restores saved child view IDs before any item is initialized, so initializeItem can
        // reuse them.
        restoreChildIDs(savedInstanceState);

        // loadEntity must fill mDataRow before setupItems reads it in the UI step; exceptions in
        // this step are printed and not rethrown.
        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            @Override
            public void onRunInBackground() {
                try {
                    loadEntity();
                    setupHandler();
                    setupDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRunInUI() {
                try {
                    // If the fragment was stopped while loading, it only records the skip;
                    // onResume calls setupItems later.
                    if (asyncActivitiesCanceled()) {
                        itemsSetupSkipped = true;
                        return;
                    }
                    setupItems();
                } catch (Exception ignored) {

                }
            }
        });
        return mView;
    }

    @Override
    protected void getParams() {
        super.getParams();
        // Assigned only while still null, so repeated onCreateView calls keep the first row.
        if (mInitialData == null && mDataRow != null) {
            // Keep an initial copy of data.
            mInitialData = mDataRow;
        }
    }

    private void loadEntity() {
        /*
        ENTITY MODEL
        --------------
        1) Create a manager that will hold the dataRow
        2) Load the entity into a CursorRow
        3) If the cursorRow is not null then
        4)     Add the loaded row into the DataManager with the alias of the entity
         */
        DataManager manager = new DataManager();
        ViewEntity entityParam = mDashboardCommand.entityParam;
        // mView is already inflated at this point, so its context is available to the background
        // step.
        CursorRow dataRow = entityParam.load(mView.getContext(), manager);
        if (dataRow != null) {
            String alias = entityParam.alias;
            manager.setData(alias, dataRow);
        }
        // mDataRow is replaced with a new CursorRow even when load returns null; the old row
        // object stays unchanged and items keep it until setData passes them the new one.
        mDataRow = new CursorRow();
        mDataRow.put(manager.getDataRow().getData());

    }

    private void setupHandler() {
        mHandler = new AppointmentHandler(mView.getContext(), this);
        // The column names come from the command's id-value-column and status-value-column
        // attributes.
        String appointmentIDColumn = mDashboardCommand.getAttribute("id-value-column");
        String statusIDColumn = mDashboardCommand.getAttribute("status-value-column");
        mHandler.setParams(appointmentIDColumn, statusIDColumn);
    }

    /**
     * The background step is empty; the UI step checks cancellation again because it can run after
     * onStop.
     */
    private void setupItems() {
        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            @Override
            public void onRunInBackground() {

            }

            @Override
            public void onRunInUI() {
                if (asyncActivitiesCanceled()) {
                    itemsSetupSkipped = true;
                    return;
                }
                mItemInfos = createDashboardItems();
                for (DashboardItemInfo info : mItemInfos) {
                    // An item without a visible binding, or one that resolves to null, is shown.
                    String visible = DataBindingResolver.resolve(info.item.visible, new RowColumnBrowser(mDataRow), null);
                    if (visible == null || StringExtKt.isTrue(visible)) {
                        // A failure in one item is reported and the loop goes on with the rest.
                        try {
                            initializeItem(info);
                        } catch (Throwable e) {
                            ErrorReporter.reportError(new Throwable("Error initializing " + info.item.id, e));
                        }
                    }
                }
            }
        });
    }

    /**
     * Items for which the factory returns null are left out. Each item that has a bindingParent is
     * registered under that parent's id in the shared handler.
     */
    private ArrayList<DashboardItemInfo> createDashboardItems() {
        checkForSameItemIDs();
        mBindingHandler = new DashboardItemBindingHandler();
        ArrayList<DashboardItemInfo> itemInfos = new ArrayList<>();
        for (DashboardItem item : mDashboardCommand.getItems()) {
            DashboardItemView itemView = DashboardItemFactory.getItem(mView.getContext(), item, mDashboardCommand, mParams, this);
            if (itemView != null) {
                itemInfos.add(new DashboardItemInfo(item, itemView));
                itemView.setBindingHandler(mBindingHandler);
                if (item.bindingParent != null) {
                    mBindingHandler.addBinding(item.bindingParent, item.id);
                }
            }
        }
        // The fragment is set on the handler only after all bindings have been added.
        mBindingHandler.setDashboardfragment(this);
        return itemInfos;
    }

    /**
     * Counts each item id; for ids a, b, a the counts are a=2 and b=1, so the toast lists "a".
     * Duplicates are only reported; every item is still built.
     */
    private void checkForSameItemIDs() {
        HashMap<String, Integer> idCount = new HashMap<>();

        for (DashboardItem item : mDashboardCommand.getItems()) {
            Integer count = NumberExtKt.intFromObject(idCount.get(item.id));
            idCount.put(item.id, count + 1);
        }
        ArrayList<String> sameids = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : idCount.entrySet()) {
            if (entry.getValue() > 1) {
                sameids.add(entry.getKey());
            }
        }
        if (sameids.size() > 0) {
            SFA.showToast(String.format(getString(R.string.dashboard_report_same_ids), TextUtils.join(",", sameids)), Toast.LENGTH_LONG);
        }
    }

    private void initializeItem(DashboardItemInfo info) {
        DashboardItemView itemView = info.itemView;

        int id = mChildIDs.getID(info.item.id);

        itemView.setStoredId(id > 0 ? id : View.generateViewId());

        mItems.add(itemView);
        mLayoutManager.addView(itemView);
        itemView.setData(mDataRow);
        if (itemView instanceof AppointmentItemView) {
            AppointmentItemView appointmentItemView = (AppointmentItemView) itemView;
            appointmentItemView.setHandler(mHandler);
            appointmentItemView.setDataChangeListener(this);
        }
        itemView.setFragmentManager(getChildFragmentManager());
        // Runs last, so data, handler, listener and fragment manager are already set when the item
        // finishes initializing.
        itemView.onInitializationFinished();

        mChildIDs.set(info.item.id, itemView.getStoredId());
    }

    @Override
    public void onDataChanged() {
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before setupItems, which returns early while the flag is set.
        asyncActivitiesCanceled = false;
        if (itemsSetupSkipped) {
            itemsSetupSkipped = false;
            setupItems();
        }
        // Reloads the entity and pushes the fresh row into all initialized items on every resume.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once stopped, the flag stays set until the next resume; pending UI callbacks return early.
        cancelAsyncActivities();
    }

    @Override
    public void cancelAsyncActivities() {
        asyncActivitiesCanceled = true;
    }

    @Override
    public boolean asyncActivitiesCanceled() {
        return asyncActivitiesCanceled;
    }

    /**
     * If loadEntity throws, the UI step still passes the current mDataRow to each item and calls
     * updateUI.
     */
    private void refresh() {
        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            @Override
            public void onRunInBackground() {
                try {
                    loadEntity();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onRunInUI() {
                try {
                    for (DashboardItemView item : mItems) {
                        item.setData(mDataRow);
                        item.updateUI();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void setupDetails() {

    }
}
