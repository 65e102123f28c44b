/*
 * A scrolling form built from search item definitions. setDefinition creates a SearchItemView for
 * each definition that the factory maps and marks visible, stacks the views in the inflated main
 * layout, and keys them by definition id. Combo items are also registered with one shared
 * ComboItemsHandler. Items report edits through itemFilterChanged, which updates the
 * SearchFilterHandler and then forwards the change to the listener. getSelections reads values
 * back by pairing each child's position with the id recorded in the same order, and child view
 * state is saved manually in a SavedState.
 */
package gr.dorbeno.sfa.ui.search.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.filters.SearchFilterHandler;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SearchItemDefinitionFactory;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.items.ComboSearchItemView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CustomSearchView extends ScrollView {

    // ------- Variables ---------

    private ArrayList<GeneralSearchItemDefinition> mDefinitions;

    private LinearLayout mMainLayout;
    private HashMap<String, SearchItemView> mSearchItemViews;

    private ComboItemsHandler mComboItemsHandler;

    private SearchFilterHandler mFilterHandler;

    private SearchFilterChangeListener mListener;
    // Ids in the order their views were added. getSelections relies on index i here matching child
    // i of the item layout.
    ArrayList<String> selectionsIDsGlobal = new ArrayList<>();

    // ------- Constructors -----------
    public CustomSearchView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomSearchView(Context context) {
        super(context);
        initialize();
    }

    // -------- Methods -------------

    private void initialize() {

        // The inflated layout becomes this ScrollView's child, and getSelections reads the item
        // views from getChildAt(0).
        inflate(getContext(), R.layout.search_mainview, this);
        mSearchItemViews = new HashMap<>();

        mComboItemsHandler = new ComboItemsHandler();

        mMainLayout = findViewById(R.id.search_view_main_layout);

        mFilterHandler = new SearchFilterHandler();
    }

    // A second call appends more views without clearing earlier ones. Any exception is reported
    // and swallowed, and views added before the failure stay in place.
    public void setDefinition(ArrayList<GeneralSearchItemDefinition> items) {
        try {
            mDefinitions = items;

            for (GeneralSearchItemDefinition def : mDefinitions) {
                SpecificSearchItemDefinition specificDefinition = SearchItemDefinitionFactory.getDefinition(def);
                // Definitions the factory can't map, and invisible ones, get neither a view nor an
                // id entry, which keeps selectionsIDsGlobal aligned with the layout children.
                if (specificDefinition == null || !specificDefinition.visible) {
                    continue;
                }

                SearchItemView item = specificDefinition.getView(getContext(), this, mComboItemsHandler);

                // A duplicate id overwrites the map entry, but both views stay in the layout and
                // both ids stay in the list.
                mSearchItemViews.put(def.id, item);
                selectionsIDsGlobal.add(def.id);
                // Only combo items are registered with the shared handler that was also passed to
                // getView.
                if (item instanceof ComboSearchItemView) {
                    mComboItemsHandler.add((ComboSearchItemView) item);
                }

                mMainLayout.addView(item);
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }

    }

    public void setOnFilterChanged(SearchFilterChangeListener searchFilterChangeListener) {
        mListener = searchFilterChangeListener;
    }

    // The filter handler is updated before the listener is notified. An exception from either step
    // is reported, not thrown.
    public void itemFilterChanged(FilterChange filter) {
        try {
            mFilterHandler.applyChange(filter);
            if (mListener != null) {
                mListener.filterChanged(filter);
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }

    }

    // ------- Inner Interfaces ---------

    public interface SearchFilterChangeListener {
        void filterChanged(FilterChange filterChange);
    }

    public HashMap<String, String> getSelections() {
        HashMap<String, String> selections = new HashMap<>();

        // Every layout child is cast to SearchItemView, and empty values are left out. For
        // example, items a, b, c holding "", "x", "y" give {b=x, c=y}.
        int count = ((ViewGroup) getChildAt(0)).getChildCount();

        for (int i = 0; i < count; i++) {
            SearchItemView itemView = (SearchItemView) ((ViewGroup) getChildAt(0)).getChildAt(i);

            if (TextUtils.isEmpty(itemView.getCurrentValue())){
                continue;
            }

            String key = selectionsIDsGlobal.get(i);
            selections.put(key, itemView.getCurrentValue());
        }
        return selections;
    }



    // Scans the entries linearly and returns null when no view has that id.
    public SearchItemView getSearchItemByID(String itemID) {
        for (Map.Entry<String, SearchItemView> entry : getSearchItemViews().entrySet())
            if (entry.getKey().equals(itemID)) {
                return entry.getValue();
            }

        return null;
    }


    public HashMap<String, SearchItemView> getSearchItemViews () {
        return mSearchItemViews;
    }

    // Puts every child's hierarchy state into one SparseArray carried by the SavedState, since the
    // default dispatch to children is turned off below.
    @Override
    public Parcelable onSaveInstanceState() {
        CustomSearchView.SavedState savedState = new CustomSearchView.SavedState(super.onSaveInstanceState());
        savedState.childrenStates = new SparseArray();
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).saveHierarchyState(savedState.childrenStates);
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        CustomSearchView.SavedState savedState = (CustomSearchView.SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).restoreHierarchyState(savedState.childrenStates);
    }

    // Only this view is frozen and thawed through the framework container. Children are saved and
    // restored through SavedState instead, so they aren't handled twice.
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }


    static class SavedState extends View.BaseSavedState {
        SavedState (Parcelable superState) {
            super(superState);
        }

        /**
         * Child states are read with the loader that ClassLoaderCreator passes in; the
         * single-argument createFromParcel passes null.
         */
        private SavedState(Parcel in, ClassLoader loader) {
            super(in);
            childrenStates = in.readSparseArray(loader);
        }

        /**
         * Filled by saveHierarchyState, keyed by view id.
         */
        SparseArray childrenStates;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(childrenStates);
        }

        public static final Parcelable.ClassLoaderCreator<CustomSearchView.SavedState> CREATOR
                = new Parcelable.ClassLoaderCreator<CustomSearchView.SavedState>() {
            public CustomSearchView.SavedState createFromParcel(Parcel in) {
                return createFromParcel(in, null);
            }

            public CustomSearchView.SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new CustomSearchView.SavedState(in, loader);
            }

            public CustomSearchView.SavedState[] newArray(int size) {
                return new CustomSearchView.SavedState[size];
            }
        };
    }
}
