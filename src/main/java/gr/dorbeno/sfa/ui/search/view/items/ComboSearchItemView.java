/*
 * Drop-down search item backed by a cursor spinner whose rows come from the definition's spinner
 * parameters. Each selection goes two ways: to the parent search view as a filter change and to
 * the combo handler, which links dependent combos. When a parent combo changes, onBindingChanged
 * narrows this spinner's query to rows whose binding column equals the parent value, then enables
 * or disables the spinner and reloads its data. The value stored and restored is the selected
 * position, not the row's data value.
 */
package gr.dorbeno.sfa.ui.search.view.items;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboDefinition;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboElement;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.ComboSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.views.spinner.CursorSpinner;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerParams;

import java.util.ArrayList;

public class ComboSearchItemView extends SearchItemView implements CursorSpinner.ItemSelectionListener, ComboElement {

    private final ComboSearchItemDefinition mDefinition;
    private final ComboItemsHandler         mCombosHandler;
    private       CursorSpinner             mSpinner;
    /**
     * Counts the calls to onBindingChanged; the enable check there is its only reader.
     */
    private int countParentValueChanged = 0;


    public ComboSearchItemView(Context context, ComboSearchItemDefinition definition, CustomSearchView parent,
                               ComboItemsHandler comboItemsHandler) {
        super(context, parent);
        mDefinition = definition;
        mCombosHandler = comboItemsHandler;
        initialize();
    }

    private void initialize() {

        inflate(getContext(), R.layout.search_itemview_combo, this);

        TextView textView = findViewById(R.id.search_item_title);
        textView.setText(mDefinition.comboDefinition.caption);

        mSpinner = findViewById(R.id.search_item_combo);
        mSpinner.setData(mDefinition.getSpinnerParams());
        mSpinner.setItemSelectionListener(this);
        // An item that depends on a parent starts locked, and stays locked until onBindingChanged
        // receives a non-empty parent value.
        if (mDefinition.disabledOnEmptyParent) {
            mSpinner.setClickable(false);
            mSpinner.setEnabled(false);
        }
    }

    @Override
    public ComboDefinition getComboDefinition() {

        return (mDefinition == null) ? null : mDefinition.comboDefinition;

    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onItemSelected(SpinnerDatum data) {

        if (mParent != null) {
            mParent.itemFilterChanged(mDefinition.getFilterChange(data.dataValue));
        }

        if(mCombosHandler != null) {
            mCombosHandler.onComboValueChanged(this, data);
        }
    }

    @Override
    public ArrayList<String> getDependedElementsIDs() {

        // Always returns a new list, empty when the definition names no dependents, so callers
        // never get null and never hold the definition's own list.
        ArrayList<String> dependedDefinitions = new ArrayList<>();

        if (mDefinition != null && mDefinition.dependedDefinitions != null) {
            if (mDefinition.dependedDefinitions.size() > 0) {
                dependedDefinitions.addAll(mDefinition.dependedDefinitions);
            }
        }
        return dependedDefinitions;
    }

    @Override
    public String getID() {
        return mDefinition.comboDefinition.id;
    }

    @Override
    public void onBindingChanged(ComboDefinition comboDefinition, String parentValue, String parentText) {
        countParentValueChanged ++;
        // Builds on the definition's base query by appending a where clause that matches the
        // binding column to the parent value, then an ORDER BY when the combo defines one. For
        // example, column CODE and parent value O'Brien give where CODE='O''Brien'.
        SpinnerParams params = mDefinition.getSpinnerParams();
        // Escape quotes so the parent value stays a single SQL literal
        String filterValue = parentValue == null ? null : parentValue.replace("'", "''");
        if(mDefinition.comboDefinition.orderBy != null
                && !mDefinition.comboDefinition.orderBy.isEmpty()){
            params.query += " where "  + mDefinition.comboDefinition.bindingFilterColumn + "='" + filterValue + "'  ORDER BY "+mDefinition.comboDefinition.orderBy;
        }else{
            params.query += " where "  + mDefinition.comboDefinition.bindingFilterColumn + "='" + filterValue + "' ";
        }
        // The spinner ends up enabled exactly when parentValue is non-empty, and disabled for null
        // or empty, whatever the counter holds.
        if((countParentValueChanged >= 2 && mDefinition.disabledOnEmptyParent && !mSpinner.isClickable() && !mSpinner.isEnabled()&& !TextUtils.isEmpty(parentValue)) || !TextUtils.isEmpty(parentValue)) {
            mSpinner.setEnabled(true);
            mSpinner.setClickable(true);
        }else{
            mSpinner.setEnabled(false);
            mSpinner.setClickable(false);
        }
        mSpinner.setData(params);
    }

    @Override
    public boolean shouldResetInitialValue() {
        return true;
    }

    @Override
    public String getCurrentValue() {

        // Reports the row position, so restoring it only selects the same row if the rows come
        // back in the same order.
        return String.valueOf(mSpinner.getSelectedItemPosition());
    }

    @Override
    public void setValue(String value) {
        // A numeric string selects that position, so "2" selects the third row. Anything else,
        // including null, makes parseInt throw, and the raw string is handed to the spinner's
        // setValue instead.
        try{
            int position = Integer.parseInt(value);
            mSpinner.setSelection(position);
        }catch(Exception e){
            mSpinner.setValue(value);
        }

    }

    @Override
    public void clearValue() {

        // Position 0 serves as the cleared state.
        mSpinner.setSelection(0);
    }

    @Override
    public void onAllReady() {

    }
}
