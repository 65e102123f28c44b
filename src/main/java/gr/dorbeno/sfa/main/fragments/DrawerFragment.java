/*
 * Navigation drawer fragment that shows the app menu as an expandable list together with company
 * and user details. The menu is built from a config file on a background thread and handed to the
 * UI thread, where the adapter is created once and later only given new data. Views are looked up
 * in onCreateView, and onResume refreshes the company label and the user name labels from settings
 * and a database query. The host activity must be MainActivity, whose view model handles company
 * selection. Timestamps of menu taps are kept so that rapid repeats are dropped.
 */
package gr.dorbeno.sfa.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.hdodenhof.circleimageview.CircleImageView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.data.prefs.IPreferences;
import gr.dorbeno.sfa.main.activities.MainActivity;
import gr.dorbeno.sfa.main.fragments.menu.MenuCreator;
import gr.dorbeno.sfa.main.fragments.menu.definition.MenuCategoryDefinition;
import gr.dorbeno.sfa.main.fragments.menu.definition.MenuItemDefinition;
import gr.dorbeno.sfa.main.viewmodels.IDrawerViewModel;
import gr.dorbeno.sfa.ui.expandlist.GroupListAdapter;
import gr.dorbeno.sfa.ui.expandlist.GroupListData;
import gr.dorbeno.sfa.ui.expandlist.implementations.SimpleGroupListAdapter;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.databindings.GenericResolver;
import gr.dorbeno.sfa.utils.files.FileUtils;

import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

import kotlin.Unit;

public class DrawerFragment extends Fragment {

    private View mView;
    private ExpandableListView mMenuList;
    private SimpleGroupListAdapter mMenuAdapter;
    private TextView mCompanyText, mFullNameText, mUserNameText;
    private final IPreferences settings = SFAApplication.getSettings();
    /**
     * Time of the last executed menu command. It starts at 0, so the first tap always passes the
     * debounce check.
     */
    private long lastTime = 0L;

    /**
     * Casts the host to MainActivity, so hosting this fragment in any other activity throws
     * ClassCastException when this is called.
     */
    private IDrawerViewModel parent() {
        return ((MainActivity) getActivity()).vm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_maindrawer, container, false);
        mMenuList = mView.findViewById(R.id.main_drawer_menu_list);
        // The menu load is only started here. The list stays empty until the background work posts
        // its result to the UI thread.
        setupMainMenu();
        initialize();
        return mView;
    }

    private void setupMainMenu() {
        // Builds the menu data off the UI thread from the AppMenu.act config, then switches back
        // to the UI thread to apply it, since adapters and views must be touched there.
        AsyncThread.Start(context -> {
            GroupListData menuData = new MenuCreator(FileUtils::readConfigFile, new GenericResolver()).getMenuData("anew/AppMenu.act");
            context.runOnUi(() -> {
                loadMenuData(menuData);
                return Unit.INSTANCE;
            });
        });


    }

    private void loadMenuData(GroupListData<MenuCategoryDefinition> menuData) {
        // A null menu result is ignored and leaves the current list unchanged.
        if (menuData != null) {
            // The first load creates the adapter, attaches the tap handler and expands the groups.
            // Later loads, such as refreshMenu, only swap in the data, so expansion is not redone.
            if (mMenuAdapter == null) {
                mMenuAdapter = new SimpleGroupListAdapter(getContext(), menuData);
                mMenuList.setAdapter(mMenuAdapter);
                mMenuAdapter.setOnItemSelected((GroupListAdapter.ItemSelectedListener<MenuItemDefinition>) item -> {
                    long currentTime = System.currentTimeMillis();
                    // ignore repeated taps within half a second
                    if (currentTime - lastTime > 500) {
                        ArrayList<PassedParamForCommand> params = item.buildParams();
                        // A null parameter list is replaced with an empty one before it is passed
                        // to the executor.
                        CommandExecutor.executeCommand((AppCompatActivity) getActivity(), item.command, params != null ? params : new ArrayList<>(), item.buildCursor(), item.exception, false);
                        lastTime = currentTime;
                    }
                });
                expandAllGroups();
            } else
                mMenuAdapter.setData(menuData);
        }
    }

    private void initialize() {
        setupUserImage();
        setupCompanyText();
        setupUserData();

    }

    private void setupUserImage() {
        CircleImageView userImage = mView.findViewById(R.id.main_drawer_user_image);
        if (userImage != null) {
            // Tapping the user image calls SFAApplication.restartApp.
            userImage.setOnClickListener(v -> SFAApplication.restartApp());
        }
    }

    private void setupCompanyText() {
        mCompanyText = mView.findViewById(R.id.main_drawer_company);
        // mCompanyText is used later in updateUI without a null check, so the layout must contain
        // this view.
        mCompanyText.setOnClickListener(v -> onCompanyClicked());
    }

    private void setupUserData() {
        mFullNameText = mView.findViewById(R.id.main_drawer_fullname);
        mUserNameText = mView.findViewById(R.id.main_drawer_username);


    }

    private void onCompanyClicked() {
        boolean exVanUse = SFAApplication.getSettings().getExVanUse();
        // Company selection opens only when ExVanUse is off. Any exception from the activity's
        // view model is ignored, so a failed selection does nothing visible.
        if (!exVanUse)
            try {
                parent().showCompanySelect();
            } catch (Exception e) {

            }
    }

    private void expandAllGroups() {
        int noOfGroups = mMenuAdapter.getGroupCount();
        // Expands every group that the adapter reports, so the whole menu is open on first load.
        for (int i = 0; i < noOfGroups; i++) {
            mMenuList.expandGroup(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made on other screens show up when the user returns to
        // the drawer.
        updateUI();
    }

    private void updateUI() {
        // Company name and site name go on two lines. For example, name North and site Depot
        // display as North, a newline, then Depot.
        String companyName = settings.getCompanyName() + "\n" + settings.getCompanySiteName();
        String companyCode = settings.getCompanyId();
        mCompanyText.setText(companyName);
        SingleLineQueryResult drawer = new SingleLineQueryResult();
        // Joins the logged-in user to Personnel with role type 2 in the current company. The
        // Description column becomes name and is shown as the full name, and FullName becomes
        // username.
        String drawerSql = "select Description name,FullName username\n" +
                " from user\n" +
                " inner join Resources on user.ResourceId = Resources.ResourceId \n" +
                " inner join Personnel on Resources.ERPLinkId = personnel.MediatorId\n" +
                " where user.LoginName = (select u.LoginName from User u) and personnel.RoleTypeId = 2  and Personnel.companyId = '" + companyCode + "'";
        // Query errors are ignored, and hasData() alone decides whether the name labels are filled
        // and shown.
        try {
            drawer.executeQuery(drawerSql,"name","username");
        }catch (Exception e){

        }
        boolean hasData = drawer.hasData();
        if (hasData){
            mFullNameText.setText(drawer.getString("name"));
            mUserNameText.setText(drawer.getString("username"));
        }
        // Both labels are hidden when the query finds no row.
        UIUtils.setVisibility(mFullNameText,hasData);
        UIUtils.setVisibility(mUserNameText,hasData);
    }


    /**
     * After refreshing the labels, this sends a local broadcast with the
     * COMPANY_SITE_CHANGE_INTENT_FILTER action to receivers registered in this process.
     */
    public void companyValuesChanged() {
        updateUI();
        Intent intent = new Intent("COMPANY_SITE_CHANGE_INTENT_FILTER");
        LocalBroadcastManager.getInstance(SFA.getContext()).sendBroadcast(intent);
    }

    public void refreshMenu() {
        // Reruns the background menu load. The existing adapter is kept and only receives the new
        // data.
        setupMainMenu();
    }


}
