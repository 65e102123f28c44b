/*
 * Hosts a two-tab questionnaire screen. It reads the command, passed parameters and context row
 * from the launching intent, hands them to a QuestionnaireManager, and binds a
 * QuestionnaireTabsAdapter to the pager and tabs. Menu items come from the command's actions, and
 * executeMenuAction resolves a chosen item to one of them. That action then saves, reloads recent
 * answers, fetches related documents, opens a header fields dialog or runs its command. The
 * context row is shared with the manager and updated when the header fields dialog returns, and
 * leaving with unsaved edits asks for confirmation.
 */
package gr.dorbeno.sfa.questionnaires;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.QuestionnaireCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.data.Result;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.DBUtils;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.modules.udf.HeaderUDF;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public class QuestionnaireScreen extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Request id of the header fields dialog opened by the FIELDS_VIEW action; onDialogFinished
     * merges only results that carry this id.
     */
    private static final int HEADER_UDF_DIALOG_ID = 3901;
    private QuestionnaireCommand mQuestionnaireCommand;

    private ArrayList<PassedParamForCommand> mPassedParams;
    /**
     * Row against which data bindings, exception expressions and document header data are
     * evaluated; getParams assigns it whenever an intent is present.
     */
    private CursorRow mContextRow;

    private QuestionnaireManager mQuestionnaireManager;

    TabLayout mTabs;
    /**
     * Tab selected after setup: 1 is the questions tab and 0 the details tab, matching
     * QuestionnaireTabsAdapter.getItem.
     */
    private int mCurrentTabIndex = 1;

    public static final String PARAM_COMMAND = "PARAM_COMMAND";
    public static final String PARAM_PASSED_PARAMS = "PARAM_PASSED_PARAMS";
    public static final String PARAM_CONTEXTROW = "PARAM_CONTEXT_ROW";
    public static final String TAB_INDEX = "TAB_INDEX";
    private View rootView;

    private QuestionnaireTabsAdapter mTabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_questionnaire);
        rootView = findViewById(R.id.questionnaire_screen_root);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // set to receive errors and authentication logic
        getFunctionalityManager().enableErrorReceiving(this)
                .enableLoadingIndication(this)
                .enableAuthListener(this);

        // Order matters: getParams fills the fields that setupQuestionnaire hands to the manager,
        // and initializeTabs needs that manager to build the tabs adapter.
        getParams(savedInstanceState);

        setupQuestionnaire(savedInstanceState);

        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            @Override
            public void onRunInUI() {
                if (mQuestionnaireCommand != null) {
                    setTitle(mQuestionnaireCommand.title);
                }
                initializeTabs();
            }

            @Override
            public void onRunInBackground() {
            }
        });
    }

    private void getParams(Bundle savedInstanceState) {
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra(PARAM_COMMAND)) {
                mQuestionnaireCommand = i.getParcelableExtra(PARAM_COMMAND);
            }

            // get the params passed to the command
            mPassedParams = new ArrayList<>();
            if (i.hasExtra(QuestionnaireScreen.PARAM_PASSED_PARAMS)) {
                mPassedParams = i.getParcelableArrayListExtra(QuestionnaireScreen.PARAM_PASSED_PARAMS);
            }

            if (i.hasExtra(QuestionnaireScreen.PARAM_CONTEXTROW)) {
                mContextRow = new CursorRow();
                mContextRow.put((HashMap<String, Object>)i.getSerializableExtra(QuestionnaireScreen.PARAM_CONTEXTROW));
            }
            // Without a context row extra, the row returned for the Questionnaires table is used;
            // if that row, or the one from the extra, is empty, the Activities table's row
            // replaces it.
            if (mContextRow == null) {
                mContextRow = DBUtils.getEmptyRowFromTable("Questionnaires");
            }
            if (mContextRow.isEmpty()) {
                mContextRow = DBUtils.getEmptyRowFromTable("Activities");
            }
        }

        //  restore settings of the activity life cycle
        if (savedInstanceState != null) {
            // Defaults to 1, the questions tab, when the saved state holds no index.
            mCurrentTabIndex = savedInstanceState.getInt(QuestionnaireScreen.TAB_INDEX, 1);
        }
    }

    private void setupQuestionnaire(Bundle savedInstanceState) {
        mQuestionnaireManager = new QuestionnaireManager(mQuestionnaireCommand);
        mQuestionnaireManager.setContextRow(mContextRow);
        if (mPassedParams != null) {
            mQuestionnaireManager.setCommandParams(mPassedParams);
            // With parameters but no questionnaire ID there is nothing to answer yet, so the
            // details tab opens first.
            if (TextUtils.isEmpty(mQuestionnaireManager.getQuestionnaireID())) mCurrentTabIndex = 0;
        }
    }

    private void initializeTabs() {
        ViewPager viewPager = findViewById(R.id.quest_screen_pager);

        mTabs = findViewById(R.id.quest_screen_tabs);
        // The adapter asks the manager to set up the details and questions fragments only when the
        // pager first requests each page.
        mTabsAdapter = new QuestionnaireTabsAdapter(getSupportFragmentManager(), mQuestionnaireManager, mContextRow);
        mTabsAdapter
                .setOnFragmentInstantiatedListener(new QuestionnaireTabsAdapter.FragmentInstantiatedListener() {
                    @Override
                    public void fragmentInstantiated(int position, Fragment fragment) {
                    }
                })
        ;

        viewPager.setAdapter(mTabsAdapter);
        mTabs.setupWithViewPager(viewPager);
        mTabs.addOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        // Titles are set after setupWithViewPager, because that call rebuilds the tabs from the
        // adapter and would replace them.
        mQuestionnaireManager.setTabTitles(mTabs);

        // getTabAt returns null for an index outside the two tabs, so the selection is skipped
        // instead of failing.
        if (mTabs.getTabAt(mCurrentTabIndex) != null) mTabs.getTabAt(mCurrentTabIndex).select();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are built from the command's own actions, not from getCommandActions.
        inflateScreenActions(mQuestionnaireCommand.getActions(), menu);
        // update the actions
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // The title stored in each item is used as the argument of getString(String), and the
            // result becomes the shown title.
            menuItem.setTitle(getString(menuItem.getTitle().toString()));
        }
        // For a read-only questionnaire, each item's visibility is recomputed from its action's
        // showOn flags.
        if(!mQuestionnaireManager.canEdit()) changeActionsVisibilityBecauseOfReadOnly(true);

        return true;
    }

    /**
     * Listen for menu selection events. {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clear all pending validation requests, f.e. if you are on edit text mode and press a button in the action bar.
        rootView.clearFocus();
        int id = item.getItemId();
        // The Up button goes through the same unsaved-changes check as the back key.
        if (id == android.R.id.home) {
            displayExitMessage(item);
            return true;
        }

        if (super.onOptionsItemSelected(item)) return true ;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean executeMenuAction(int id, CursorRow data, String... exception) {
        // Clear all pending validation requests, f.e. if you are on edit text mode and press a button in the action bar.
        rootView.clearFocus();
        // Both are set in onCreate; returning false reports the action as not handled.
        if (mQuestionnaireManager == null || mQuestionnaireCommand == null) return false;

        // While editing, missing required fields block every action, including those handled by
        // the base class. The toast and the switch to the details tab come from
        // requiredFieldsAreMissing.
        if (mQuestionnaireManager.canEdit()) {
            if (requiredFieldsAreMissing()) return true;
        }

        if (super.executeMenuAction(id, data, exception))
            return true;

        // first check the screen actions and only if there are no ones check the commandActions
        if (mQuestionnaireCommand != null && checkShowSubmenu(id, mQuestionnaireCommand.getActions()))
            return true;

        // Flattens one level: each top-level action followed by its sub-actions, so an id from a
        // submenu item is found too. Sub-actions of sub-actions are not added.
        ArrayList<ContextAction> actionList = new ArrayList<ContextAction>();
        for (ContextAction action : mQuestionnaireCommand.getActions()) {
            actionList.add(action);
            if (action.subActions != null)
                actionList.addAll(action.subActions);
        }
        for (ContextAction ca : actionList) {
            // The first action with a matching id and a non-empty command is run; a match with an
            // empty command lets the search continue.
            if (id == ca.id) {
                if (!TextUtils.isEmpty(ca.command)) {
                    // launch the command
                    try {
                        String commandCode = "";
                        // The four known command names map to codes 0 to 3; any other name reaches
                        // the default branch and is run by CommandExecutor.
                        switch (ca.command) {
                            case "SAVE":
                                commandCode = "0";
                                break;
                            case "LOAD_ANSWERS":
                                commandCode = "1";
                                break;
                            case "RELATED_DOCUMENTS":
                                commandCode = "2";
                                break;
                            case "FIELDS_VIEW":
                                commandCode = "3";
                                break;
                            default:
                                commandCode = "-1";
                                break;
                        }
                        switch (commandCode) {
                            case "0":
                                // validate if required fields from questionnaire are null
                                if (mQuestionnaireManager.canEdit()) {
                                    String foundException = resolveException(ca, mContextRow);

                                    if (foundException != null) {
                                        ErrorReporter.reportError(foundException);
                                        return true;
                                    }

                                    if (requiredFieldsAreMissing()) {
                                        showToast("Παρακαλώ συμπληρώστε όλα τα υποχρεωτικά πεδία.", Toast.LENGTH_SHORT);
                                        return true;
                                    }

                                    String validationHandler = mQuestionnaireManager.checkFieldValidations();
                                    if (validationHandler != null) {
                                        Toast.makeText(this, validationHandler, Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                }

                                // Either answer saves; confirming also marks the questionnaire to
                                // be completed after the save.
                                UIUtils.askConfirmation_YesCancel(this,
                                        getString("Θέλετε να γίνει ολοκλήρωση της εργασίας;"),
                                        getString("ΟΛΟΚΛΗΡΩΣΗ"),
                                        getString("ΑΠΟΘΗΚΕΥΣΗ"), new UIUtils.OnYesNoListener() {

                                            @Override
                                            public void onConfirm() {
                                                mQuestionnaireManager.setShouldCompleteAfterSave(true);
                                                mQuestionnaireManager.save();
                                            }

                                            @Override
                                            public void onDecline() {
                                                mQuestionnaireManager.save();
                                            }
                                        });

                                return true;

                            case "1":
                                // load answers
                                loadRecentlyAnswers(ca);
                                return true;

                            case "2":
                                // fetch the related documents
                                SFAApplication.getDm().fetchRelatedDocuments(ca.getParamValue("relatedId"), new Continuation<Result<Unit>>() {
                                    // The fetch takes a Continuation, so its outcome arrives in
                                    // resumeWith instead of as a return value; the empty coroutine
                                    // context adds no elements.
                                    @Override
                                    public CoroutineContext getContext() {
                                        return EmptyCoroutineContext.INSTANCE;
                                    }

                                    @Override
                                    public void resumeWith(Object o) {
                                        LogCat.log(o::toString);
                                        // The result arrives as Object and is cast to
                                        // Result<Unit>; only an error-free result opens the
                                        // related documents list.
                                        Result<Unit> result = (Result<Unit>) o;
                                        if(!result.getHasError()) {
                                            // The action's relatedId and entity parameters are
                                            // passed on unchanged to the list command.
                                            ArrayList<PassedParamForCommand> params = new ArrayList<>();
                                            params.add(new PassedParamForCommand("relatedId",ca.getParamValue("relatedId")));
                                            params.add(new PassedParamForCommand("entity", ca.getParamValue("entity")));
                                            CommandExecutor.executeCommand(SFA.getActivity(), "anew/customers/related_documents_list.vwd", params);

                                        } else {
                                            ErrorReporter.reportError(result.getError());

                                        }
                                    }
                                });
                                return true;

                            case "3":
                                // Every parameter the header fields dialog needs is mandatory. A
                                // missing one throws, and the catch below reports the message and
                                // returns false; a non-integer domain fails the same way through
                                // Integer.parseInt.
                                String paramFromReadonly = ca.getParamValue("readonly");
                                if(paramFromReadonly == null) throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο readonly");
                                boolean readonly = Boolean.parseBoolean(paramFromReadonly);
                                String nameLookups = ca.getParamValue("nameLookups");
                                if(nameLookups == null) throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο nameLookups");
                                String keyLookups = ca.getParamValue("keyLookups");
                                if(keyLookups == null) throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο keyLookups");
                                String domainParam = ca.getParamValue("domain");
                                if (domainParam == null) throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο domain");
                                int domain = Integer.parseInt(domainParam);
                                String titlesTable = ca.getParamValue("titlesTable");
                                if (titlesTable == null) throw new Exception("Δεν βρέθηκε τιμή για την παράμετρο titlesTable");
                                LinkedHashMap<String, String> extra = new LinkedHashMap<>();
                                // Parameters whose names start with data, in any letter case,
                                // become extra fields with those four letters removed and values
                                // resolved against the context row; for example DataCode yields
                                // the key Code. LinkedHashMap keeps their order.
                                for(PassedParamForCommand pfc: ca.params){
                                    String key = pfc.name;
                                    String value = DataBindingResolver.resolve(pfc.value, new RowColumnBrowser(mContextRow));
                                    if (key.toLowerCase().startsWith("data")) extra.put(key.substring(4), value);
                                }
                                // Opened with HEADER_UDF_DIALOG_ID so that onDialogFinished can
                                // recognise its result.
                                HeaderUDF headerUDF = HeaderUDF.newInstance(null, domain, titlesTable, nameLookups, keyLookups, readonly, HEADER_UDF_DIALOG_ID, extra);
                                headerUDF.show(getSupportFragmentManager(), "fields_details_header");
                                // The break leads to the shared return true after the switch.
                                break;

                            default:
                                // Runs any other command with the action's parameters and the
                                // current context row.
                                CommandExecutor.executeCommand(this, ca.command, ca.params, mContextRow);
                        }
                        return true;
                    } catch (Exception e) {
                        // Any failure in the branches above, including the missing-parameter
                        // exceptions, is reported by its message, and the action counts as not
                        // handled.
                        e.printStackTrace();
                        ErrorReporter.reportError(e.getMessage());
                        return false;
                    }
                }
            }
        }
        // No action with this id and a non-empty command was found.
        return false;
    }

    @Override
    public boolean onDialogFinished(Dialog dialog, int dialogId, int resultCode, Bundle data) {
        // Only a confirmed header fields dialog changes data. The returned fields are merged into
        // the context row, and the merged row is handed back to the manager; every dialog result
        // still goes on to the base class.
        if (dialogId == HEADER_UDF_DIALOG_ID && resultCode == Activity.RESULT_OK) {
            CursorRow headerUdfRow = mQuestionnaireManager.getBundleData(data);
            mContextRow = mContextRow.mergeWith(headerUdfRow);
            mQuestionnaireManager.mergeContextRow(mContextRow);
        }
        return super.onDialogFinished(dialog, dialogId, resultCode, data);
    }

    /**
     * Returns the message produced by evaluating the action's exception expression against data.
     * Returns null when the action has no expression or the message is null or empty; a non-null
     * result blocks the save.
     */
    private String resolveException(ContextAction ca, CursorRow data) {
        if (ca.exception == null) {
            return null;
        }
        String errormessage = ca.exception.evaluate(data);
        if (errormessage != null && !errormessage.isEmpty())
            return errormessage;
        else
            return null;
    }


    private void loadRecentlyAnswers(ContextAction ca) {
        Boolean forceNew = null;
        for (PassedParamForCommand p : ca.params) {
            if (p.name.equals("mode")) {
                if (p.value.equalsIgnoreCase("new")) forceNew = true;
            }
        }

        ViewEntity se = null;
        if (ca.mainEntity() != null) {
            se = ca.mainEntity();
        }
        // Header data is gathered from the context row and the details fragment before the dialog
        // opens. The answers are therefore requested with the values present when the action was
        // chosen.
        CursorRow row = DocumentManager.gatherDocumentHeaderData(mContextRow, mQuestionnaireManager.getDetailsFragment(), true);

        // The action must name a main entity; otherwise an error is reported and nothing is
        // loaded.
        if (se != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ViewEntity theEntity = se;
            // Answers are reloaded only when OK is pressed.
            builder.setPositiveButton("OK", (dialog, which) -> mQuestionnaireManager.getRecentlyAnswers(theEntity, row));
            builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());
            builder.setMessage("Θέλετε να γίνει ενημέρωση των απαντήσεων;");
            builder.show();
        } else {
            ErrorReporter.reportError("Λάθος σύνταξη της εντολής στο XML αρχείο");
        }
    }

    /**
     * Returns true when the manager reports missing required fields, after showing its message and
     * switching to the details tab. An exception from the check is reported and yields false, so
     * callers proceed as if nothing were missing.
     */
    private boolean requiredFieldsAreMissing() {
        String missingFields = null;
        try {
            missingFields = mQuestionnaireManager.checkRequiredFields();
            if (missingFields != null) {
                showToast(missingFields, Toast.LENGTH_SHORT);
                if (mTabs.getTabAt(0) != null) mTabs.getTabAt(0).select();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
        return false;
    }

    @Override
    public ArrayList<ContextAction> getCommandActions() {
        return null;
    }

    /**
     * Utility function that decides if a menu Action shall be shown or not
     *
     * @param readonly whether the questionnaire is opened read only
     */
    public void changeActionsVisibilityBecauseOfReadOnly(boolean readonly) {
        // Covers only the command's top-level actions, skipping those that have no menu item.
        for (ContextAction action : mQuestionnaireCommand.getActions()) {
            MenuItemAction menuItemAction = getMenuItemFromAction(action);
            // skip actions without a menu item
            if (menuItemAction == null) continue;

            boolean visibility = false;

            // (flag | showOn) == showOn holds when showOn has that bit set. Read-only shows
            // actions with bit 0x10 or 8, editable shows those with bit 1, and all others are
            // hidden; for example showOn 0x11 is visible in both modes, showOn 8 only in
            // read-only.
            if ((0x10 | menuItemAction.action.showOn) == menuItemAction.action.showOn && readonly) {
                visibility = true;
            }
            if ((8 | menuItemAction.action.showOn) == menuItemAction.action.showOn && readonly) {
                visibility = true;
            }
            if ((1 | menuItemAction.action.showOn) == menuItemAction.action.showOn && !readonly) {
                visibility = true;
            }

            menuItemAction.menuItem.setVisible(visibility);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the unsaved-changes check instead of closing directly.
        displayExitMessage(null);
    }

    /**
     * It is responsible to display an <b>AlertDialog</b> just before exiting the questionnaire. It is allways checking if
     * QuestionnaireManager is in change mode and if the questionnaire can be edited. If value of MenuItem is null it runs
     * retains the behavior of onBackPressed (calls the super). Otherwise it runs onOptionsItemSelected(Item).
     * @param item The "null" value indicates that this method is called from onBackPressed otherwise from onOptionsItemSelected().
     */
    private void displayExitMessage(final MenuItem item){
        // The prompt appears only when the questionnaire is editable and changed; otherwise the
        // exit goes ahead at once.
        if (mQuestionnaireManager.canEdit() && mQuestionnaireManager.isChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("DISCARD CHANGES", (dialog, which) -> {
                if(item == null){
                    // Calls the base class methods directly, skipping this class's overrides,
                    // which would open the prompt again.
                    QuestionnaireScreen.super.onBackPressed();
                } else {
                    QuestionnaireScreen.super.onOptionsItemSelected(item);
                }
            });

            builder.setNegativeButton("CANCEL", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.setMessage(getString("Είστε βέβαιοι ότι θέλετε να πραγματοποιήσετε έξοδο χωρίς αποθήκευση;"));
            // Not cancelable, so the prompt closes only through one of its two buttons.
            builder.setCancelable(false);
            builder.show();
        } else {
            if(item == null){
                QuestionnaireScreen.super.onBackPressed();
            } else {
                QuestionnaireScreen.super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
