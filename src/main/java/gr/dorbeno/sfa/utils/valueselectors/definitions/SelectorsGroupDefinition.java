/*
 * Holds an ordered list of selector definitions and the selectors built from them, and evaluates a
 * row by trying the selectors in order. Adding a definition always stores it, but a selector is
 * stored only when the factory returns one, so the two lists can differ in length and their
 * indexes need not line up. Both lists are written to and read from a Parcel.
 */
package gr.dorbeno.sfa.utils.valueselectors.definitions;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelector;
import gr.dorbeno.sfa.utils.valueselectors.selectors.ValueSelectorFactory;

import java.util.ArrayList;

public class SelectorsGroupDefinition implements Parcelable {
    private final ArrayList<ValueSelectorDefinition> mSelectorDefinitions;
    private final ArrayList<ValueSelector> mSelectors;

    public SelectorsGroupDefinition() {
        mSelectorDefinitions = new ArrayList<>();
        mSelectors = new ArrayList<>();
    }

    protected SelectorsGroupDefinition(Parcel in) {
        mSelectorDefinitions = in.createTypedArrayList(ValueSelectorDefinition.CREATOR);
        // Read in the same order that writeToParcel writes: definitions first, then selectors.
        mSelectors = in.createTypedArrayList(ValueSelector.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mSelectorDefinitions);
        dest.writeTypedList(mSelectors);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SelectorsGroupDefinition> CREATOR = new Creator<SelectorsGroupDefinition>() {
        @Override
        public SelectorsGroupDefinition createFromParcel(Parcel in) {
            return new SelectorsGroupDefinition(in);
        }

        @Override
        public SelectorsGroupDefinition[] newArray(int size) {
            return new SelectorsGroupDefinition[size];
        }
    };

    /**
     * Add a ValueSelectorDefinition object to the list of definitions
     * and create the corresponding ValueSelector to the selectors vector
     */
    public void addSelectorDefinition(ValueSelectorDefinition selectorDefinition) {
        mSelectorDefinitions.add(selectorDefinition);
        createSelector(selectorDefinition);
    }

    /**
     * Create a selector object from the given definition and keep it for later use
     */
    public void createSelector(ValueSelectorDefinition selectorDefinition) {
        // Called directly, this adds a selector without a matching definition.
        ValueSelector selector = ValueSelectorFactory.createSelector(selectorDefinition);
        // The factory's null result for a definition it cannot build is dropped, so size counts
        // selectors only.
        if (selector != null) {
            mSelectors.add(selector);
        }
    }

    /**
     * Execute the evaluators until one returns 'true'
     */
    public String evaluate(CursorRow cursorRow) {
        // The first selector that matches wins, so the order of adding matters. Returns null when
        // none match or the list is empty.
        for (ValueSelector selector : mSelectors) {
            if (selector.evaluate(cursorRow)) {
                return selector.getResult();
            }
        }
        return null;
    }

    /**
     * Both getters return the live lists, so a caller's changes affect this group.
     */
    public ArrayList<ValueSelector> getSelectors() {
        return mSelectors;
    }

    public ArrayList<ValueSelectorDefinition> getSelectorDefinitions() {
        return mSelectorDefinitions;
    }

    public int size() {
        return mSelectors.size();
    }
}
