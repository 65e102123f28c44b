/*
 * Activity that shows a dashboard as the whole screen. onCreate reads the command, context row and
 * passed parameters from the intent, loads the command's entity into the context row, sets the
 * title resolved against that row, and places the factory's fragment in the container. The options
 * menu is built from the command's actions, and a selected action is executed with the loaded
 * context row.
 */
package gr.dorbeno.sfa.screens.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.data.DataManager;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides the functionality for the dashboard, which is inserted as the whole screen.
 */
public class DashboardScreen extends BaseActivity {

    /**
     * Intent extra keys; the context row extra is read as a serializable HashMap of String to
     * String.
     */
    public static final String PARAM_DASHBOARDCOMMAND = "PARAM_DASHBOARDCOMMAND";
    public static final String PARAM_PASSED_PARAMS = "PARAM_PASSED_PARAMS";
    public static final String PARAM_CONTEXTROW = "PARAM_CONTEXT_ROW";

    DashboardCommand mDashboardCommand;
    ArrayList<PassedParamForCommand> mPassedParams;

    private DashboardFragment mDashboardFragment;
    private CursorRow mContextRow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_genericfragment);
        getParams(savedInstanceState);

        // Without a command no entity, title or fragment is set up, but error receiving and
        // loading indication are still enabled below.
        if (mDashboardCommand != null) {

            // Runs before setTitle and the fragment, so the title binding sees the entity's loaded
            // columns.
            loadEntity();

            setTitle(DataBindingResolver.resolve(mDashboardCommand.title, new RowColumnBrowser(mContextRow)));

            DashboardFragment fragment =
                    DashboardFragmentFactory.getFragment(mDashboardCommand, mContextRow, mPassedParams);
            if (fragment != null) {
                FragmentManager fm = getSupportFragmentManager();
                mDashboardFragment = fragment;
                fm.beginTransaction()
                        .replace(R.id.genericfragment_container, mDashboardFragment)
                        .commit();
            }
        }
        getFunctionalityManager()
                .enableErrorReceiving(this)
                .enableLoadingIndication(this);

    }

    private void getParams(Bundle savedInstanceState) {
        final Intent mainIntent = getIntent();

        if (mainIntent != null) {
            if (mainIntent.hasExtra(PARAM_DASHBOARDCOMMAND)) {
                mDashboardCommand = mainIntent.getParcelableExtra(PARAM_DASHBOARDCOMMAND);
            }

            if (mainIntent.hasExtra(PARAM_CONTEXTROW)) {
                mContextRow = new CursorRow();
                // The string map is copied into a HashMap of String to Object, the type
                // CursorRow.put receives here.
                HashMap<String, String> data = (HashMap<String, String>) mainIntent.getSerializableExtra(PARAM_CONTEXTROW);
                mContextRow.put(new HashMap<String, Object>(data));
            }

            // The empty list is the default and is replaced only when the intent carries
            // parameters.
            mPassedParams = new ArrayList<>();
            if (mainIntent.hasExtra(PARAM_PASSED_PARAMS)) {
                mPassedParams = mainIntent.getParcelableArrayListExtra(PARAM_PASSED_PARAMS);
            }
        }
    }

    /**
     * If CursorRow data contain anything then load the entity
     * to the data manager otherwise leave.
     */
    private void loadEntity() {

        // Skips the load when the intent carried no context row.
        if (mContextRow != null && mContextRow.getData().size() > 0) {
            DataManager dataManager = new DataManager();

            // The context row is set on the data manager before the entity loads, and the loaded
            // row is stored under the entity's alias. The combined row from getDataRow then
            // replaces mContextRow.
            dataManager.setContextData(mContextRow);
            ViewEntity viewEntity = mDashboardCommand.entityParam;
            CursorRow dataRow = viewEntity.load(this, dataManager);

            dataManager.setData(viewEntity.alias, dataRow);

            mContextRow = dataManager.getDataRow();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a command extra no actions are inflated.
        if (mDashboardCommand != null) {
            inflateScreenActions(mDashboardCommand.getActions(), menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base activity gets the first chance to handle the item; only if it declines are the
        // command's actions matched by menu id.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        for (ContextAction action : mDashboardCommand.getActions()) {
            if (item.getItemId() == action.id) {
                // The action runs with the context row as it was loaded in onCreate.
                CommandExecutor.executeCommand(this, action, mContextRow);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null; this screen builds its menu from the command's actions in onCreateOptionsMenu
     * instead.
     */
    @Override
    public ArrayList<ContextAction> getCommandActions() {
        return null;
    }


}
