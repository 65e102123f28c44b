/*
 * Numeric comparison search item: a switch enables the filter, a spinner picks one of five
 * operators and a text field holds the number. The operator and number are kept in fields seeded
 * from the definition's defaults. Any change to the switch, the operator or the text sends the
 * parent a filter change carrying all three. Only the switch state is stored and restored as the
 * item's value; the operator and number are not.
 */
package gr.dorbeno.sfa.ui.search.view.items;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.NumberCompareSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.views.spinner.GenericFilterSpinner;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.textutils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class NumberCompareSearchItemView extends SearchItemView
        implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private final NumberCompareSearchItemDefinition mDefinition;
    private SwitchCompat mSwitch;
    /**
     * The last operator picked. It starts as the definition's default and changes only to a
     * non-empty entry from the operator list.
     */
    private String mCurrentOperator;
    /**
     * The number parsed from the text field. Being a float, it is sent in float text form, so 5
     * goes out as "5.0".
     */
    private float mCurrentValue;

    public NumberCompareSearchItemView(Context context, NumberCompareSearchItemDefinition definition,
                                       CustomSearchView parent) {
        super(context, parent);
        mDefinition = definition;
        // The defaults are read before initialize because initialize writes them into the text
        // field and the spinner.
        mCurrentOperator = definition.defaultOperator;
        mCurrentValue = NumberExtKt.floatFromObject(definition.defaultValue);
        initialize();
    }

    private void initialize() {

        inflate(getContext(), R.layout.search_itemview_numbercompare, this);

        mSwitch = findViewById(R.id.search_item_switch);
        mSwitch.setOnCheckedChangeListener(this);
        mSwitch.setText(mDefinition.caption);

        EditText valueText = findViewById(R.id.search_item_value);
        // The text is written before the watcher is attached, so filling in the default does not
        // itself send a filter change.
        valueText.setText(String.valueOf(mCurrentValue));

        valueText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            protected void onChange(String s) {
                // Each edit re-parses the trimmed text and sends a filter change, so typing 12
                // sends one change for 1 and another for 12.
                mCurrentValue = NumberExtKt.floatFromObject(s.trim());
                triggerValueChange();
            }
        });

        setupSpinner();
    }

    private void setupSpinner() {
        GenericFilterSpinner spinner = findViewById(R.id.search_item_operator);
        spinner.setOnItemSelectedEvenIfUnchangedListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, getOperatorsList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // A default operator that is not in the list gives -1, and the spinner keeps whatever
        // selection the adapter gave it.
        int index = getOperatorIndex(mCurrentOperator);
        if (index >= 0) {
            spinner.setSelection(index);
        }

        // tapping the arrow opens the operator spinner
        ImageView arrow = findViewById(R.id.search_item_arrow);
        arrow.setOnClickListener(view -> spinner.performClick());
    }

    /**
     * Positions follow this order, 0 for >= through 4 for <=. getOperatorIndex and
     * getOperatorAtIndex each rebuild this list, so they depend on it staying the same.
     */
    private List<String> getOperatorsList() {
        List<String> list = new ArrayList<>();

        list.add(">=");
        list.add(">");
        list.add("=");
        list.add("<");
        list.add("<=");

        return list;
    }

    /**
     * Linear search that returns -1 when the value is missing or null, since equals with null is
     * false.
     */
    private int getOperatorIndex(String value) {
        int index = -1;
        List<String> list = getOperatorsList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(value)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private String getOperatorAtIndex(int index) {
        String value;
        // An out-of-range position, such as -1, makes get throw, and the result becomes null.
        try {
            value = getOperatorsList().get(index);
        } catch (Exception exc) {
            value = null;
        }

        return value;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        triggerValueChange();
    }

    @Override
    public String getCurrentValue() {
        // Reports only whether the filter is switched on, not the operator or the number.
        return mSwitch.isChecked() ? "true" : "false";
    }

    @Override
    public void setValue(String value) {
        // setChecked notifies only on a real change, so restoring the current state sends no
        // filter change.
        mSwitch.setChecked(StringExtKt.getBool(value));
    }

    @Override
    public void clearValue() {
        mSwitch.setChecked(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String newOperator = getOperatorAtIndex(position);
        // Ignores a null from getOperatorAtIndex and keeps the last valid operator.
        if (!TextUtils.isEmpty(newOperator)) {
            mCurrentOperator = newOperator;
            triggerValueChange();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Each call sends the switch state, the operator and the number as text together, so the
     * definition gets all three at once.
     */
    private void triggerValueChange() {
        if (mParent != null) {
           mParent.itemFilterChanged(mDefinition.getFilterChange(mSwitch.isChecked(), mCurrentOperator, String.valueOf(mCurrentValue)));
        }
    }
}
