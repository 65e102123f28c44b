/*
 * Shows a dashboard tile that hosts a list screen under a toolbar of actions. Once initialization
 * finishes, an async listener builds a command from the item's file path and parameters. If that
 * command is a ListCommand and the context is a FragmentActivity, it mounts a CustomListFragment
 * in the tile's frame and sets up the toolbar from the same command. The frame takes a stored view
 * id, so a fragment already attached under that id is reused instead of added again. Toolbar items
 * dispatch to the hosting activity or to CommandExecutor, and updateUI refreshes the mounted
 * fragment.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.screens.list.CustomListFragment;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Uses a toolbar to enable actions
 */
@SuppressLint("ViewConstructor")
public class DashboardListItem extends DashboardItemView {

    /**
     * Set in onRunInUI, either to a reused fragment or to a new one. It stays null if the command
     * fails or is not a list, and then updateUI and the search button do nothing.
     */
    private CustomListFragment mListFragment;

    public DashboardListItem(Context context, DashboardItem item, DashboardCommand contextCommand, ArrayList<PassedParamForCommand> params) {
        super(context, item, contextCommand, params);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.view_dashboard_customlist, this);
    }

    @Override
    public void onInitializationFinished() {
        try {
            AsyncUtils.run(new AsyncUtils.AsyncListener() {

                // Holds the command between the two listener steps. It is left null when
                // createCommand throws, so onRunInUI skips all work because null fails the
                // instanceof check.
                private AppCommand mCommand;

                @Override
                public void onRunInBackground() {
                    try {
                        mCommand = createCommand();
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onRunInUI() {
                    try {
                        if (getContext() instanceof FragmentActivity && (mCommand instanceof ListCommand)) {
                            FrameLayout frameLayout = findViewById(R.id.view_dash_list_item_frame);
                            if (frameLayout != null) {
                                // The stored id outlives rebuilds of this view. A value of zero or
                                // less means none was assigned yet, so a fresh id is generated and
                                // stored before the frame takes it.
                                int storedId = getStoredId();
                                if (storedId <= 0) {
                                    storedId = View.generateViewId();
                                    setStoredId(storedId);
                                }
                                frameLayout.setId(storedId);

                                // Uses the parent fragment's child manager when one is set,
                                // otherwise the activity's manager, so the lookup and the commit
                                // below run on the same manager.
                                FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();

                                if (mParentFragment != null) {
                                    fragmentManager = mParentFragment.getChildFragmentManager();
                                }

                                // A fragment whose container id equals the stored id is taken over
                                // as the list, so a rebuilt view does not add a second list
                                // fragment into the same frame.
                                boolean usePreviousFragment = false;
                                for (Fragment fragment : fragmentManager.getFragments()) {
                                    if (fragment != null && storedId == fragment.getId()) {
                                        mListFragment = (CustomListFragment) fragment;
                                        usePreviousFragment = true;
                                    }
                                }

                                if (!usePreviousFragment) {
                                    ListCommand listCommand = (ListCommand) mCommand;
                                    mListFragment = CustomListFragment.newInstance(listCommand, mContextRow, false);
                                    // The command's cache tag becomes the fragment tag.
                                    fragmentManager.beginTransaction().
                                            replace(storedId, mListFragment, listCommand.getCacheTag()).
                                            commit();
                                }
                            }

                            // The toolbar is set up even when the frame was not found, so
                            // mListFragment may still be null here.
                            setupToolbar((ListCommand) mCommand);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    private AppCommand createCommand() throws IOException {
        return CommandFactory.createCommand(mItem.filePath, mParams);
    }

    /**
     * The search button works only when the command defines search items. Otherwise it is hidden,
     * and the whole toolbar is hidden as well if the title is blank, even when actions were added
     * to its menu.
     */
    private void setupToolbar(ListCommand listCommand) {
        Toolbar toolbar = findViewById(R.id.view_dash_list_item_toolbar);
        toolbar.setTitle(listCommand.title);
        toolbar.inflateMenu(R.menu.dashboard_list_item);

        inflateActions(listCommand.getActions(), toolbar);

        View searchChapter = toolbar.findViewById(R.id.action_dashlistitem_search);
        if (listCommand.searchItemDefinitions != null && !listCommand.searchItemDefinitions.isEmpty()) {
            searchChapter.setOnClickListener(view -> {
                if (mListFragment != null) {
                    mListFragment.toggleSearchView();
                }
            });
        } else {
            searchChapter.setVisibility(GONE);
            if (StringExtKt.isNullOrBlank(listCommand.title)) {
                toolbar.setVisibility(GONE);
            }
        }
    }

    /**
     * Keeps visible actions whose commandType starts with show or group, ignoring case. For
     * example, GroupExport lowercases to groupexport and takes the group path, where each visible
     * sub-action goes to the overflow menu without its own type being checked. A show action is
     * requested as always shown.
     */
    private void inflateActions(ArrayList<ContextAction> actions, Toolbar toolbar) {
        for (ContextAction action : actions) {

            //We are only interested in Show-group actions
            if (action.visible
                    && (action.commandType.toLowerCase().startsWith("show") || action.commandType.toLowerCase().startsWith("group"))) {
                if (action.commandType.toLowerCase().startsWith("group")) {
                    for (ContextAction subAction : action.subActions) {
                        if (subAction.visible) {
                            createMenuItem(subAction, toolbar, MenuItem.SHOW_AS_ACTION_NEVER);
                        }
                    }

                } else {
                    createMenuItem(action, toolbar, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }

    private void createMenuItem(ContextAction action, Toolbar toolbar, int showAsAction) {
        // Items use group 1, the action's id as item id and the secondary category as order.
        MenuItem addItem = toolbar.getMenu().add(1, action.id, Menu.CATEGORY_SECONDARY, action.title);
        if (!StringExtKt.isNullOrBlank(action.icon)) {
            final Drawable icon = IconUtils.getIconFromName(getContext(), action.icon);
            if (icon != null) {
                DrawableCompat.setTint(icon, ContextExtKt.getAttrColor(getContext(), R.attr.colorOnBackground));

                addItem.setIcon(icon);
                // Show-as-action is set only when an icon resolves, so an action without a usable
                // icon keeps the menu's default placement.
                addItem.setShowAsAction(showAsAction);
            }
        }
        // The activity's executeMenuAction gets first chance with the action name and context row,
        // and CommandExecutor runs the action only if that returns false. The listener returns
        // true in every case, so the click counts as consumed even when no activity is found or an
        // exception was caught.
        addItem.setOnMenuItemClickListener(item -> {
            try {
                AppCompatActivity activity = UIUtils.getActivity(this);
                if (activity != null) {
                    if (activity instanceof BaseActivity &&
                            ((BaseActivity) activity).executeMenuAction(action.actionName, mContextRow)) {
                        //If the menu action was handled by the activity, don't do anything else
                        return true;
                    }

                    CommandExecutor.executeCommand(activity, action, mContextRow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    @Override
    public void updateUI() {
        // Does nothing until the async step has mounted a list fragment.
        if (mListFragment != null) {
            mListFragment.refresh();
        }
    }
}
