/*
 * On/off search item whose switch sends each change of its checked state to the parent as a
 * boolean filter change. Its value is kept as the text "true" or "false".
 */
package gr.dorbeno.sfa.ui.search.view.items;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.FlagSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.utils.StringExtKt;

public class FlagSearchItemView extends SearchItemView implements CompoundButton.OnCheckedChangeListener {

    private final FlagSearchItemDefinition mDefinition;
    private       Switch                   mSwitch;

    public FlagSearchItemView(Context context, FlagSearchItemDefinition definition,
                              CustomSearchView parent) {
        super(context, parent);
        mDefinition = definition;
        initialize();
    }

    private void initialize() {

        inflate(getContext(), R.layout.search_itemview_flag, this);

        mSwitch = findViewById(R.id.search_item_flag);
        mSwitch.setText(mDefinition.caption);
        mSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // With no parent, toggling only changes the switch.
        if (mParent != null) {
            mParent.itemFilterChanged(mDefinition.getFilterChange(isChecked));
        }
    }

    @Override
    public String getCurrentValue() {
        // Gives "true" or "false", the form setValue reads back through StringExtKt.getBool.
        return mSwitch.isChecked() ? "true" : "false";
    }

    @Override
    public void setValue(String value) {
        // CompoundButton calls its listener only when the checked state actually changes, so
        // setting the current state sends no filter change.
        mSwitch.setChecked(StringExtKt.getBool(value));
    }

    @Override
    public void clearValue() {
        mSwitch.setChecked(false);
    }
}
