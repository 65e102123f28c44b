/*
 * Base class for app screens. It builds action-bar items from ContextAction lists, routes menu
 * choices to the overridable executeMenuAction, forwards permission results to registered
 * listeners and opens a login dialog on authentication errors. onCreate prepares the analytics
 * tracker and the lists that inflateScreenActions fills and that toggleMultiSelectionActions later
 * shows or hides. A menu click first checks for a submenu and otherwise goes to executeMenuAction,
 * which does nothing in this class. The login dialog's positive result, delivered to
 * onDialogFinished, starts a background login that re-enables the form on error.
 */
package gr.dorbeno.sfa.screens.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.AppTheme;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.auth.AuthFunctionality;
import gr.dorbeno.sfa.auth.AuthManager;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.list.picking.PickingManager;
import gr.dorbeno.sfa.ui.base.BaseActivity;
import gr.dorbeno.sfa.ui.base.functionalities.FunctionalityManager;
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener;
import gr.dorbeno.sfa.ui.dialog.GenericDialog;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.ui.views.PopupMenu.KeyValueMenu;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;

public abstract class SFABaseActivity extends BaseActivity implements AuthFunctionality.AuthListener, DialogFinishedListener {

    /**
     * Request code that lets onDialogFinished tell the login dialog apart from the dialogs that
     * subclasses handle.
     */
    private static final int AUTH_DIALOG_REQUEST_ID = 1233;

    protected Menu optionsMenu;
    protected ArrayList<MenuItemAction> menuItemActions;
    /**
     * Items for multi-select actions; they start hidden and are visible only while multi-selection
     * is switched on.
     */
    private ArrayList<MenuItem> mLongPressMultiSelectMenuItems;
    /**
     * Every forwarded permission result goes to each listener in this list; PermissionsHandler
     * adds itself here and removes itself after it gets its result.
     */
    private ArrayList<PermissionResultListener> mPermissionListeners;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SFAApplication application = (SFAApplication) getApplication();
        // Screen views are reported in onResume only if the application supplies a tracker.
        mTracker = application.getDefaultTracker();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        getIntentParams();

        // These lists are null until this point, so subclasses must call super.onCreate before
        // they inflate actions or add permission listeners.
        mPermissionListeners = new ArrayList<>();
        menuItemActions = new ArrayList<>();
        mLongPressMultiSelectMenuItems = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTracker != null) {
            // For example, a screen titled Orders is reported as "Screen-Orders".
            mTracker.setScreenName("Screen-" + getTitle());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected FunctionalityManager getFunctionalityManager() {
        // Created on first use and then reused; getSFAFunctionalityManager relies on this to cast
        // the result to SFAFunctionalityManager.
        if (mFunc == null) {
            mFunc = new SFAFunctionalityManager(this);
        }
        return mFunc;
    }

    protected SFAFunctionalityManager getSFAFunctionalityManager() {
        return (SFAFunctionalityManager) getFunctionalityManager();
    }


    public abstract ArrayList<ContextAction> getCommandActions();

    protected void inflateScreenActions(final ArrayList<ContextAction> actions, Menu menu) {
        optionsMenu = menu;
        // A null action list leaves the menu empty, but the menu is still stored in optionsMenu.
        if (actions == null) {
            return;
        }
        for (final ContextAction action : actions) {
            if (!action.visible) {
                continue;
            }

            // Fab and footer actions get no menu item and no MenuItemAction.
            if (!"fab".equals(action.commandType) && !"footer".equals(action.commandType)) {
                // The item id is the action id, which is how clicks and getMenuItemFromAction map
                // items back to their actions.
                MenuItem item = menu.add(0, action.id, 0, action.title);
                if (!StringExtKt.isNullOrBlank(action.icon)) {
                    Drawable icon = IconUtils.getIconFromName(SFABaseActivity.this, action.icon);
                    // Only an icon that resolves puts the item permanently on the bar; otherwise
                    // the item keeps the default show-as-action.
                    if (icon != null) {
                        DrawableCompat.setTint(icon, AppTheme.Colors.getPrimaryText());
                        item.setIcon(icon);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
                menuItemActions.add(new MenuItemAction(item, action));

                // Multi-select items start hidden until toggleMultiSelectionActions(true) shows
                // them.
                if (action.commandType.equals("multi-select")) {
                    mLongPressMultiSelectMenuItems.add(item);
                    item.setVisible(false);
                }

                if (action.commandType.equals("showEdit")) {
                    SearchView searchView = new SearchView(this);
                    // When autoShow is set, the search field starts expanded rather than as an
                    // icon.
                    searchView.setIconifiedByDefault(!action.autoShow);
                    searchView.setIconified(!action.autoShow);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            // The query is cleared before the action runs; submitting "abc" calls
                            // executeMenuAction(id, null, "abc").
                            searchView.setQuery("", false);
                            executeMenuAction(action.id, s);
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String s) {
                            return false;
                        }
                    });
                    item.setActionView(searchView);
                }
            }
        }
    }

    protected MenuItemAction getMenuItemFromAction(ContextAction action) {
        if (action == null) {
            return null;
        }
        for (MenuItemAction menuItemAction : menuItemActions) {
            // Actions are matched by id, not by identity, so an equal-id action from a rebuilt
            // list still finds its item.
            if ((menuItemAction.action != null) && (menuItemAction.action.id == action.id)) {
                return menuItemAction;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // An action with visible sub-actions opens a popup instead of running itself.
        if (checkShowSubmenu(item.getItemId(), getCommandActions())) {
            return true;
        }

        return executeMenuAction(item.getItemId());
    }

    protected boolean checkShowSubmenu(int id, ArrayList<ContextAction> actions) {
        if ((actions != null) && (actions.size() > 0)) {
            for (ContextAction action : actions) {
                // Only the top level of the given list is searched.
                if (id == action.id && action.subActions != null && action.getVisibleSubActions().size() > 0) {
                    return showSubMenu(id, action.getVisibleSubActions());
                }
            }
        }
        return false;
    }

    /**
     * Subclasses override this; returning false means the action was not handled. The row may be
     * null, and params may be empty or hold null.
     */
    protected boolean executeMenuAction(int id, CursorRow row, String... params) {
        return false;
    }

    public void executeMenuAction(int id, CursorRow row) {
        // The cast passes a one-element array holding null, not a null array, as the varargs.
        executeMenuAction(id, row, (String) null);
    }

    private boolean executeMenuAction(int id, String... params) {
        return executeMenuAction(id, null, params);
    }

    private boolean showSubMenu(int id, ArrayList<ContextAction> actions) {
        // The popup is anchored to the view with the item's id; if no such view is found, it
        // returns false and the click falls through to executeMenuAction with the parent id.
        View v = findViewById(id);
        if (v == null) {
            return false;
        }
        KeyValueMenu<ContextAction> menu = new KeyValueMenu<>(this, v);
        for (ContextAction action : actions) {
            menu.addItem(action.title, action);
        }
        menu.setOnItemSelectedListener((item) -> {
            executeMenuAction(((ContextAction) item.tag).id);
            return false;
        });
        menu.show();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child with no data cancels this screen's result too. Any other result
        // finishes this screen with RESULT_OK while picking is active, so the result passes up
        // through each SFABaseActivity in the chain.
        if ((data == null || data.getData() == null) && resultCode == Activity.RESULT_CANCELED) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            if (PickingManager.getInstance().isPicking() && shouldFinishOnActivityResult()) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    /**
     * Subclasses return false to stay open after a child returns during picking.
     */
    protected boolean shouldFinishOnActivityResult() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each listener receives every result and must filter by request code itself.
        for (PermissionResultListener listener : new ArrayList<>(mPermissionListeners)) {
            listener.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void addPermissionListener(PermissionResultListener listener) {
        mPermissionListeners.add(listener);
    }

    /**
     * Listeners may remove themselves from inside onPermissionResult while the loop above is still
     * running, since that loop iterates a copy of the list.
     */
    public void removePermissionListener(PermissionResultListener listener) {
        mPermissionListeners.remove(listener);
    }

    public void toggleMultiSelectionActions(boolean visible) {
        for (MenuItemAction action : menuItemActions) {
            // Items flagged hideOnMultiSelection are hidden while multi-selection is on. Every
            // other item follows visible, so switching multi-selection off also hides ordinary
            // actions.
            if (action.action.hideOnMultiSelection) {
                action.menuItem.setVisible(!visible);
            } else {
                action.menuItem.setVisible(visible);
            }
        }
        for (MenuItem item : mLongPressMultiSelectMenuItems) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onAuthError(Exception e) {
        // The dialog cannot be cancelled, and returning true reports the auth error as handled.
        GenericDialog.builder(AUTH_DIALOG_REQUEST_ID)
                .setLayout(R.layout.dialog_login)
                .setButtons(getString(R.string.login), null, null)
                .setCancelable(false)
                .show(this);
        return true;
    }

    @Override
    public boolean onDialogFinished(Dialog dialog, int requestCode, int resultCode, Bundle data) {
        // Only the login dialog's positive button starts a login; every other dialog result goes
        // to the dialogFinished hook.
        if (resultCode == DialogInterface.BUTTON_POSITIVE && requestCode == AUTH_DIALOG_REQUEST_ID && dialog != null) {
            tryToLogin(dialog);
            return false;
        }
        return dialogFinished(dialog, requestCode, resultCode, data);
    }

    /**
     * Subclasses override this to handle their own dialog results.
     */
    protected boolean dialogFinished(Dialog dialog, int requestCode, int resultCode, Bundle data) {
        return true;
    }

    private void tryToLogin(Dialog dialog) {

        DataRepository dm = SFAApplication.getDm();

        EditText username = dialog.findViewById(R.id.login_dialog_username_text);
        EditText password = dialog.findViewById(R.id.login_dialog_password_text);
        Button btnLogin = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

        // The button and fields stay disabled while the login runs, which blocks a second
        // submission; they are re-enabled only after a failure.
        btnLogin.setEnabled(false);
        username.setEnabled(false);
        password.setEnabled(false);

        AsyncThread.Start(asyncContext -> {
            // loginSync runs on the background thread, returning null on success or an error
            // message to show.
            String error = dm.loginSync(username.getText().toString(), password.getText().toString());
            if (error != null) {
                ErrorReporter.showMessage(error);
                asyncContext.runOnUi(() -> {
                    btnLogin.setEnabled(true);
                    username.setEnabled(true);
                    password.setEnabled(true);
                });
            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                AuthManager.getInstance().setReactingOnError(false);
            }
        });
    }

    private void getIntentParams() {

    }

    /**
     * Pairs a created menu item with the action it came from, for lookups and for toggling
     * visibility.
     */
    public static class MenuItemAction {
        public MenuItem menuItem;
        public ContextAction action;

        MenuItemAction(MenuItem menuItem, ContextAction action) {
            this.menuItem = menuItem;
            this.action = action;
        }
    }

    /**
     * Receives the permission results that SFABaseActivity forwards to every registered listener.
     */
    public interface PermissionResultListener {
        void onPermissionResult(int requestCode, String permissions[], int[] grantResults);
    }
}
