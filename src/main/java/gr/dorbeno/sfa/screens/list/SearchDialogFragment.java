/*
 * Shows the list's search filters in a dialog and feeds filter edits to a CustomListHandler.
 * Definitions and an optional starting selection arrive in the arguments bundle. onCreateDialog
 * reads them, lets a saved instance state replace the selection, builds a CustomSearchView, then
 * fills it with the selection. Each filter change is applied at once, while onFilterChanged is
 * debounced through a Handler and input_finish_checker. The current selections go into the saved
 * state and, on dismiss, to the list fragment. Without setListHandler and setListFragment, filter
 * changes and the closing selection are ignored.
 */
package gr.dorbeno.sfa.screens.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SearchDialogFragment extends DialogFragment {
    private static final String PARAM_DEFINITIONS_TS = "PARAM_DEFINITIONS_TS";
    private static final String PARAM_SELECTION_TS = "PARAM_SELECTION_TS";
    private static final String PARAM_SELECTION_ON_CLOSE_TS = "PARAM_SELECTION_ON_CLOSE_TS";

    public ArrayList<GeneralSearchItemDefinition> searchItemDefinitions;
    CustomSearchView mSearchView;

    ParcelableMap selections;

    private CustomListHandler mListHandler;
    private CustomListFragment mListFragment;
    /**
     * Debounce window in milliseconds between the last filter change and onFilterChanged.
     */
    private long delayBeforeSearch = 1000;
    /**
     * Created on the thread that constructs the fragment, so the delayed runnable runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    private FilterChange filterChange;
    private OnDialogFragmentReadyCallback mReadyCallback;

    /**
     * The selection goes under the on-close key, which setup reads back; a null selection is left
     * out of the bundle.
     */
    public static SearchDialogFragment getInstance(ArrayList<GeneralSearchItemDefinition> searchItemDefinitions, ParcelableMap selection) {
        SearchDialogFragment fragment = new SearchDialogFragment();

        Bundle bundle = new Bundle();


        if (selection != null) {
            bundle.putParcelable(PARAM_SELECTION_ON_CLOSE_TS, selection);

        }

        bundle.putParcelableArrayList(PARAM_DEFINITIONS_TS, searchItemDefinitions);


        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupSearch() {
        // With no definitions, mSearchView stays null and the dialog is built with no view.
        if (searchItemDefinitions != null && searchItemDefinitions.size() > 0) {
            mSearchView = new CustomSearchView(getContext());
            mSearchView.setDefinition(searchItemDefinitions);

            mSearchView.setOnFilterChanged(filterChange -> {
                if (mListHandler != null) {
                    this.filterChange = filterChange;

                    mListHandler.applyFilterChange(filterChange);
                    // Drops any pending check and starts a new one, so only the last of a quick
                    // run of changes reaches onFilterChanged: changes at 0 ms and 400 ms give one
                    // call at about 1400 ms, carrying the 400 ms change.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(input_finish_checker, delayBeforeSearch);
                }
            });

        }
    }

    void setListHandler(CustomListHandler listHandler) {
        this.mListHandler = listHandler;
    }

    void setListFragment(CustomListFragment mListFragment) {
        this.mListFragment = mListFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Order matters: arguments first, then a saved selection overrides them, then the view is
        // built, and only then are the selections applied to it.
        setup();

        if (savedInstanceState != null) {
            selections = savedInstanceState.getParcelable(PARAM_SELECTION_TS);
        }

        setupSearch();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(mSearchView);

        DialogInterface.OnClickListener onclickListener = null;
        // A null listener still creates the neutral button; its real handler is attached in the
        // show listener.
        builder.setNeutralButton(Localization.INSTANCE.translate("Καθαρισμός"), onclickListener);
        DialogInterface.OnClickListener onclickListener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                clearFilters();


            }
        };

        // create the alert dialog
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Setting the click listener on the shown button replaces AlertDialog's default button
        // handling, which would dismiss the dialog, so clearing keeps it open.
        dialog.setOnShowListener(shownDialog -> {
            ((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                clearFilters();

            });
        });


        // Runs before setInitialValues, so the callback fires before the starting selections are
        // applied to the view.
        if (mReadyCallback != null) {
            mReadyCallback.onDialogFragmentReady();
        }

        setInitialValues();

        return dialog;
    }

    private void clearFilters() {
        if (mSearchView == null) {
            return;
        }

        HashMap<String, String> selections = mSearchView.getSelections();


        if (selections != null) {
            // Only items that appear in the current selections are cleared.
            for (Iterator<Map.Entry<String, String>> iterator = selections.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> pair = iterator.next();
                String key = pair.getKey();
                SearchItemView searchView = mSearchView.getSearchItemByID(key);
                searchView.clearValue();
            }
        }
    }

    private void setInitialValues() {
        if (selections != null) {


            for (Iterator<Map.Entry<String, String>> iterator = selections.getSelections().entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> pair = iterator.next();
                String key = pair.getKey();
                String value = pair.getValue();

                SearchItemView searchView = mSearchView.getSearchItemByID(key);


                // Keys with no matching item in the view are skipped.
                if (searchView != null) {
                    searchView.setValue(value);
                }
            }
        }
    }

    private void setup() {


        Bundle args = this.getArguments();


        if (args != null) {
            if (args.containsKey(PARAM_DEFINITIONS_TS)) {
                this.searchItemDefinitions = args.getParcelableArrayList(PARAM_DEFINITIONS_TS);
            }

            if (args.containsKey(PARAM_SELECTION_ON_CLOSE_TS)) {
                this.selections = args.getParcelable(PARAM_SELECTION_ON_CLOSE_TS);
            }
        }
    }

    public void show(@NonNull FragmentManager fragmentManager) {

        show(fragmentManager, "SearchDialogFragment");

    }


    // Runs once the filter input has been idle for delayBeforeSearch and
    // passes the last filter change on to the list handler.
    private Runnable input_finish_checker = new Runnable() {

        // Sends the change stored by the most recent filter event, not one captured when the
        // runnable was posted.
        public void run() {
            synchronized (this) {

                if (mListHandler != null) {
                    mListHandler.onFilterChanged(filterChange);
                }
            }
        }
    };

    void setOnDialogFragmentReadyCallback(OnDialogFragmentReadyCallback mReadyCallback) {
        this.mReadyCallback = mReadyCallback;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSearchView != null) {
            // Saved under a different key from the arguments, so a restored dialog prefers the
            // user's latest choices.
            outState.putParcelable(PARAM_SELECTION_TS, new ParcelableMap(mSearchView.getSelections()));
        }


    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (mListFragment != null
                && mSearchView != null) {

            // Hands the selections as they stand at closing to the list fragment before the base
            // dismiss runs.
            mListFragment.setSelection(new ParcelableMap(mSearchView.getSelections()));
        }
        super.onDismiss(dialog);
    }

    interface OnDialogFragmentReadyCallback {
        void onDialogFragmentReady();
    }
}
