/*
 * Shows the rows of a list command as markers on a map next to a child list of the same data, both
 * built from a MapTab definition and a context row passed in through newInstance. onCreateView
 * creates the map and then waits for the current location. When it arrives, the location is handed
 * to the data bindings, the list command is created with its query bound to the context row, and
 * the list fragment, toolbar and map data are set up before notifyReady. List selections focus map
 * markers, list filter changes rebuild the map's query, and marker events are passed on to the
 * hosting activity. The fragment forwards its lifecycle callbacks to the map.
 */
package gr.dorbeno.sfa.maps.mapfragment;

import android.database.Cursor;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.main.PlanAppointmentScreenNoRoutes;
import gr.dorbeno.sfa.screens.base.BaseFragment;
import gr.dorbeno.sfa.screens.list.CustomListFragment;
import gr.dorbeno.sfa.screens.list.CustomListHandler;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.header.SortingCommandListener;
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMap;
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMap.MarkerListener;
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMapItem;
import gr.dorbeno.sfa.ui.maps.cursormap.MapParams;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.query.QueryParts;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;

public class MapReportFragment extends BaseFragment implements
        MarkerListener,
        CustomListHandler.FiltersChangedListener,
        SortingCommandListener {

    private static final String TAG = "MapReportFragment";
    /**
     * Map view found in onCreateView; the lifecycle callbacks below forward to it only once it
     * exists.
     */
    private CursorMap mCursorMap;
    private String mCompanyId;

    private static final String PARAM_MAPINFO = "PARAM_MAPINFO";
    private static final String PARAM_ROW = "PARAM_ROW";
    private static final String PARAM_COMMAND_PARAMS = "PARAM_COMMAND_PARAMS";
    private static final String PARAM_COMPANY = "PARAM_COMPANY";
    private CursorRow mContextRow;
    private MapTab mMapInfo;
    private CustomListFragment mListFragment;
    private CustomLayoutView mHeaderView;
    private View view;
    private ListCommand mListCommand;
    private CustomListHandler mListHandler;
    /**
     * Parameters for creating the list command; getParams uses an empty list when none were
     * passed.
     */
    private ArrayList<PassedParamForCommand> mParams;
    /**
     * Read only when setupListFragment creates the list, so setDragEnabled takes effect only if
     * called before the location callback runs.
     */
    private boolean dragEnabled = false;
    private boolean appointmentExists = false;
    /**
     * Last cursor taken from the list by refresh; onResume hands it back to the map, and a filter
     * change clears it so the map re-runs its own query instead.
     */
    private Cursor currentCursor;

    /**
     * contextRow must not be null because its data map is stored as a serializable argument;
     * commandParams may be null and are then left out.
     */
    public static MapReportFragment newInstance(MapTab mapInfo, CursorRow contextRow, ArrayList<PassedParamForCommand> commandParams, String company) {
        MapReportFragment fragment = new MapReportFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_MAPINFO, mapInfo);
        bundle.putSerializable(PARAM_ROW, contextRow.getData());
        bundle.putString(PARAM_COMPANY, company);
        if (commandParams != null) {
            bundle.putParcelableArrayList(PARAM_COMMAND_PARAMS, commandParams);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    public CursorMap getCursorMap() {
        return mCursorMap;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_map, container, false);
        getParams();
        mCursorMap = view.findViewById(R.id.map_fragment_map);
        setupMap(savedInstanceState);

        // Work that needs the list command waits for the location, and DataBindingResolver gets
        // that location before setupListFragment resolves the query's bindings; isAdded stops the
        // work if the fragment is no longer attached by then, and the lambda returns Unit for the
        // Kotlin callback type.
        SFAApplication.getLocation((location, throwable) -> {
            if (isAdded()) {
                DataBindingResolver.updateLastLocation(location);
                setupListFragment();
                if (mListCommand != null) {
                    setupToolbar(mListCommand);
                    addDataToMap();
                }
                // notifyReady runs even when the list command could not be created.
                notifyReady();
            }

            return Unit.INSTANCE;
        });

        return view;
    }

    private void setupToolbar(ListCommand listCommand) {
        Toolbar toolbar = view.findViewById(R.id.map_fragment_header_layout);
        toolbar.setTitle(listCommand.title);
        toolbar.inflateMenu(R.menu.dashboard_list_item);

        View searchAction = toolbar.findViewById(R.id.action_dashlistitem_search);
        // No search definitions hides the whole toolbar; with definitions it is still hidden when
        // hosted by PlanAppointmentScreenNoRoutes, and only elsewhere does the search action
        // toggle the list's search view.
        if (listCommand.searchItemDefinitions == null || listCommand.searchItemDefinitions.size() == 0) {
            searchAction.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        } else {
            if (getActivity() instanceof PlanAppointmentScreenNoRoutes) {
                toolbar.setVisibility(View.GONE);
            } else {
                searchAction.setOnClickListener(v -> {
                    if (mListFragment != null) {
                        mListFragment.toggleSearchView();
                    }
                });
            }
        }
    }

    private void setupListFragment() {
        try {
            // If creation fails or returns null, mListCommand stays null, and the toolbar and
            // map data are not set up.
            mListCommand = (ListCommand) CommandFactory.createCommand(mMapInfo.layout, mParams);
            if (mListCommand != null) {
                // The query's bindings are resolved against the context row before the list is
                // created, and addDataToMap later passes this same query object to the map.
                mListCommand.query.resolveDataBindings(getContext(), new RowColumnBrowser(mContextRow));


                FragmentManager fm = getChildFragmentManager();
                mListFragment = CustomListFragment.newInstance(mListCommand, mContextRow, false);
                mListFragment.setEnableDrag(dragEnabled);
                fm.beginTransaction().replace(R.id.map_fragment_list_fragment_container, mListFragment).commit();
                // The selection and filter listeners are attached only after the child fragment
                // reports ready; until then mListHandler stays null, so onSortingChanged cannot be
                // served before this callback runs.
                mListFragment.addOnFragmentReadyCallback(new OnFragmentReadyCallback() {
                    @Override
                    public void onFragmentReady(BaseFragment fragment) {
                        mListFragment.addSelectionListener(new CustomViewAdapter.SelectionListener() {
                            @Override
                            public void onItemSelected(CursorRow row, @Nullable String key, String markerId) {

                                // The selected row's marker id picks the marker to focus; clearing
                                // the selection zooms the map back instead.
                                if (mCursorMap != null) {
                                    mCursorMap.focusMarker(markerId);
                                }
                            }

                            @Override
                            public void onNoSelection() {
                                if (mCursorMap != null) {
                                    mCursorMap.zoomBack();
                                }
                            }

                            @Override
                            public void onItemDeselected(CursorRow row, @Nullable String key, String markerId) {

                            }

                            @Override
                            public void onItemLongPressed(CursorRow row, PointF itemBounds, @Nullable String key, String markerId) {

                            }
                        });

                        mListHandler = mListFragment.getListHandler();
                        // Registers this fragment so filter edits in the list also requery the map
                        // through onFilterChanged.
                        mListHandler.addFilterListener(MapReportFragment.this);
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    private void setupMap(@Nullable Bundle savedInstanceState) {
        try {
            mCursorMap.createMap();
            mCursorMap.setOnMarkerListener(this);
            // The draw icon is only switched on when MapTab asks for it; it is never switched off
            // here.
            if (mMapInfo.showDrawIconOnMap) {
                mCursorMap.setShowDrawIcon(true);
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
        }
    }

    /****
     * this method will update map to show new Cursor data
     ***/
    private void addDataToMap() {
        MapParams params = new MapParams();
        // The map runs the list command's own query, reading positions from the columns MapTab
        // names and keying items by its dataKey.
        params.query = mListCommand.query;

        params.dataKey = mMapInfo.dataKey;
        params.latitudeColumn = mMapInfo.latitudeColumn;
        params.longitudeColumn = mMapInfo.longitudeColumn;

        mCursorMap.setData(params);
        mCursorMap.refresh();
    }

    /**
     * Process the parameters that were passed to the fragment
     */
    private void getParams() {
        Bundle arguments = getArguments();
        if (arguments != null) {

            if (arguments.containsKey(PARAM_MAPINFO)) {
                mMapInfo = (gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab) arguments.getParcelable(PARAM_MAPINFO);
            }

            if (arguments.containsKey(PARAM_ROW)) {
                mContextRow = new CursorRow();
                // The context row arrives as the serialized HashMap stored by newInstance and is
                // rebuilt into a new CursorRow.
                HashMap<String, Object> data = (HashMap<String, Object>) arguments.getSerializable(PARAM_ROW);
                mContextRow.put(data);
            }

            if (arguments.containsKey(PARAM_COMMAND_PARAMS)) {
                mParams = arguments.getParcelableArrayList(PARAM_COMMAND_PARAMS);
            } else {
                mParams = new ArrayList<>();
            }

            // A missing company becomes the empty string.
            mCompanyId = arguments.getString(PARAM_COMPANY, "");
        }
    }

    @Override
    public void onMarkerClicked(final CursorMapItem mapItem) {
        FragmentActivity activity = getActivity();
        // Marker events are forwarded only when the host activity implements MarkerListener;
        // otherwise they are dropped.
        if (activity instanceof MarkerListener) {
            MarkerListener markerListener = (MarkerListener) activity;
            markerListener.onMarkerClicked(mapItem);
        }
    }

    @Override
    public void onInfoWindowClicked(final CursorMapItem mapItem) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MarkerListener) {
            MarkerListener markerListener = (MarkerListener) activity;
            markerListener.onInfoWindowClicked(mapItem);
        }
    }

    @Override
    public void onMarkersSelected(final ArrayList<CursorMapItem> markers) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MarkerListener) {
            MarkerListener markerListener = (MarkerListener) activity;
            markerListener.onMarkersSelected(markers);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCursorMap != null) {
            mCursorMap.onResume();

            // With no cursor saved by refresh, the map reloads from its query; otherwise it shows
            // the list's last cursor again.
            if (currentCursor == null) {
                mCursorMap.refresh();
            }else{
                mCursorMap.setCursor(currentCursor);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mCursorMap != null) {
            mCursorMap.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCursorMap != null) {
            mCursorMap.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCursorMap != null) {
            mCursorMap.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mCursorMap != null) {
            mCursorMap.onLowMemory();
        }
    }

    public CustomListHandler getmListHandler() {
        return mListHandler;
    }

    public CustomListFragment getListFragment() {
        return mListFragment;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setAppointmentExists(boolean appointmentExists) {
        this.appointmentExists = appointmentExists;
    }

    /**
     * Needs mListFragment and mCursorMap, so it can only be called after the location callback has
     * created the list.
     */
    public void refresh() {
        /***
         * this method will refresh the list fragment and update the noItemView
         * and then update the map
         *
         */
        mListFragment.refresh();
        mListFragment.updateNoItemUI();
        mCursorMap.setCursor(mListFragment.getCurrentCursor());
        currentCursor=mListFragment.getCurrentCursor();
    }

    @Override
    public void onFilterChanged(String additionalFilters) {
        // The new query keeps the command's select, initial filter, order, grouping and
        // parameters, and passes the list's extra filters in as an additional where clause.
        QueryParts queryParts = new QueryParts.Builder()
                .select(mListCommand.query.select)
                .where(mListCommand.query.initialFilter)
                .orderBy(mListCommand.query.orderBy)
                .groupBy(mListCommand.query.groupBy)
                .getParamsFrom(mListCommand.query)
                .additionalWhere(additionalFilters)
                .build();

        getCursorMap().updateQuery(queryParts);
        getCursorMap().refresh();
        // Clearing the saved cursor makes onResume refresh from this filtered query instead of
        // restoring an older list cursor.
        currentCursor = null;
    }

    @Nullable
    @Override
    public String onSortingChanged(String newSortingColumns) {
        // Sorting is handed to the list handler, which is only set once the list fragment is
        // ready.
        return mListHandler.onSortingChanged(newSortingColumns);
    }
}
