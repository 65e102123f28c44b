/*
 * Base fragment for a dashboard, whose command is stored in its arguments Bundle. onCreate makes
 * the empty item list and the child id handler, and onCreateView inflates the layout and reads the
 * command and passed parameters from the arguments. The child ids are written to the saved state
 * and can be loaded back through restoreChildIDs.
 */
package gr.dorbeno.sfa.screens.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.childids.ChildIDsHandler;

import java.util.ArrayList;

/**
 * Provides the functionality for the dashboard, which is inserted as a fragment.
 */
public class DashboardFragment extends EventReportingFragment {

    public static final String PARAM_DASHBOARDCOMMAND = "PARAM_DASHBOARDCOMMAND";
    public static final String PARAM_COMMAND_PARAMS = "PARAM_COMMAND_PARAMS";
    public static final String STATE_IDS = "STATE_IDS";

    protected DashboardCommand mDashboardCommand;
    protected ArrayList<DashboardItemView> mItems;
    protected ArrayList<PassedParamForCommand> mParams;
    protected ChildIDsHandler mChildIDs;
    protected CursorRow mDataRow;
    protected View mView;

    /**
     * Only the command goes into the arguments; getParams reads it back, including after the
     * fragment is recreated.
     */
    public static DashboardFragment getInstance(DashboardCommand command, CursorRow contextRow) {
        DashboardFragment dashboardFragment = new DashboardFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_DASHBOARDCOMMAND, command);
        dashboardFragment.setArguments(bundle);

        return dashboardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItems = new ArrayList<>();
        mChildIDs = new ChildIDsHandler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_customlist, container, false);
        // Arguments are read each time the view is created, so mDashboardCommand and mParams are
        // set before any content is built on the returned view.
        getParams();
        return mView;
    }

    protected void getParams() {
        Bundle args = getArguments();

        // Keys missing from the arguments leave their fields unchanged, so mParams stays null
        // unless PARAM_COMMAND_PARAMS was supplied.
        if (args != null) {
            if (args.containsKey(PARAM_DASHBOARDCOMMAND)) {
                mDashboardCommand = args.getParcelable(PARAM_DASHBOARDCOMMAND);
            }
            if (args.containsKey(PARAM_COMMAND_PARAMS)) {
                mParams = args.getParcelableArrayList(PARAM_COMMAND_PARAMS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_IDS, mChildIDs.getIDs());
    }

    /**
     * A null state, or one without STATE_IDS, leaves the handler as it was created in onCreate.
     */
    protected void restoreChildIDs(Bundle inputState) {

        if (inputState != null) {
            if (inputState.containsKey(STATE_IDS)) {
                mChildIDs.load(inputState.getParcelableArrayList(STATE_IDS));
            }
        }
    }
}
