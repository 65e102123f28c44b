package gr.dorbeno.sfa.ui.comboitemshandler;

import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.databindings.DataResolver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads/reloads the Combo Items
 */
public class ComboItemsHandler implements ComboValueChangedListener {

    /**
     * Combos are found by a linear scan of this list, so IDs should be unique; the first match
     * wins.
     */
    private ArrayList<ComboElement> mCombos = new ArrayList<>();
    /**
     * Keyed by the combo itself, so it relies on the element's own equals and hashCode.
     */
    private HashMap<ComboElement, String> mInitialValues = new HashMap<>();
    /**
     * Stored here but never read in this class.
     */
    private DataResolver mDataResolver;

    public ComboItemsHandler() {
    }

    public void add(ComboElement combo) {
        mCombos.add(combo);
    }

    @Override
    public void onComboValueChanged(ComboElement callerCombo, SpinnerDatum selectedValue) {
        updateDependencies(callerCombo, selectedValue);
    }

    /**
     * Updates all the spinners that are depended to the specified one, reloading all their values
     * to the new one selected in the passed spinner
     *
     * @param callerCombo the spinner whose values changed (and informs all other spinners that
     *                        are depended on it via the selected new dataValue)
     * @param selectedValue   the new value and its description selected in the passed spinner
     */
    public void updateDependencies(final ComboElement callerCombo, final SpinnerDatum selectedValue) {
        // These are the IDs of combos that depend on the caller, not the ones it depends on.
        ArrayList<String> dependedItems = callerCombo.getDependedElementsIDs();

        // performance check, to avoid executing the loop below unnecessarily
        if (dependedItems.size() == 0)
            return;

        for (String dependedItemID : dependedItems) {
            ComboElement combo = getComboByID(dependedItemID);
            if (combo != null) {
                // Null when nothing was stored for this combo or it was already cleared.
                String initialValue = mInitialValues.get(combo);
                combo.onBindingChanged(callerCombo.getComboDefinition(),
                        selectedValue.dataValue, initialValue);
                // Checked after the reload, so the stored value is used once before being cleared.
                if (combo.shouldResetInitialValue()) {
                    mInitialValues.put(combo, null); // clear the persisted initial value
                }
            }
        }
    }

    /**
     * Retrieves a combo based on its ID.
     */
    private ComboElement getComboByID(String comboID) {
        for (ComboElement combo : mCombos) {
            String thisID = combo.getID();
            // Combos with a null or blank ID are never matched, even when the requested ID is also
            // blank.
            if (!StringExtKt.isNullOrBlank(thisID)
                    && thisID.equals(comboID))
                return combo;
        }
        return null;
    }

    /**
     * Stores the specified initialValue in the hashmap, as the Initial Value to use for the
     * specified combo. It is passed to the combo on its next binding change and cleared
     * afterwards if the combo asks for it.
     *
     * @param combo        the combo element to work on
     * @param initialValue a dataValue of the combo element to persist
     */
    public void storeInitialValueOf(ComboElement combo, String initialValue) {
        mInitialValues.put(combo, initialValue);
    }

    public void onAllReady() {
        for (ComboElement comboElement : mCombos) {
            comboElement.onAllReady();
        }
    }

    public void setDataResolver(DataResolver dataResolver) {
        mDataResolver = dataResolver;
    }

}
