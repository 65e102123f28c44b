/*
 * Shows one boolean detail item as a switch with a caption and keeps it in step with the context
 * row. Construction looks up the views, labels the switch and attaches listeners. It then takes
 * the starting state from the resolved initialValue binding, or failing that from the row's data
 * column, and only after that calls the base initialized(). Each toggle relabels the switch and
 * reports "1" or "0" through onValueChanged. When a bound parent widget changes, an optional
 * calculationQuery runs with the parent's value substituted, and its single result becomes the new
 * state.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.SwitchItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.query.QueryUtils;

public class SwitchItemWidget extends DetailItemWidget
{

    private final SwitchItemDefinition mDefinition;
    protected SwitchCompat mSwitch;
    private TextView mCaption;

    public SwitchItemWidget(Context context, SwitchItemDefinition definition, CursorRow contextRow, DetailsView widgetsContainer)
    {
        super(context, contextRow, widgetsContainer);
        mDefinition = definition;
        initialize();
    }

    protected void initialize()
    {
        mSwitch = findViewById(R.id.switch_item_value);
        mCaption = findViewById(R.id.switch_item_caption);
        updateSwitchText();
        // Listeners are attached before the starting state is applied. setChecked notifies the
        // listener whenever the state really changes, so a starting value of true already goes
        // through updateSwitchText and onValueChanged.
        setupListeners();

        setInitialValue();
        // When mViewId is -1 the switch keeps the id it has in the layout.
        if (mViewId != -1)
            mSwitch.setId(mViewId);
        setReadOnly(mDefinition.isReadOnly);
    }

    private void setupListeners()
    {
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                                                   {
                                                       updateSwitchText();
                                                       onValueChanged(this, mDefinition.data, isChecked ? "1" : "0");
                                                   });
        mSwitch.setOnTouchListener((v, event) -> {
            return viewTouched(v, event);
        });
    }

    private void setInitialValue()
    {
        if (!StringExtKt.isNullOrBlank(mDefinition.initialValue))
        {
            // The binding resolves against the context row and falls back to "0", which gives an
            // unchecked switch. The resolved string, not the boolean, is kept in initialValue.
            final String s = DataBindingResolver.resolve(mDefinition.initialValue, new RowColumnBrowser(mContextRow), "0");
            mSwitch.setChecked(StringExtKt.getBool(s));
            initialValue = s;
        }
        else
        {
            setValue();
        }
        super.initialized();
    }

    private void setValue()
    {
        // The binding is trimmed down to a column name. If the row lacks that column the switch
        // keeps whatever state it already had.
        final String name = DataBindingResolver.trimColumn(mDefinition.data);
        if (mContextRow.contains(name))
        {
            final String s = DataBindingResolver.resolve(mDefinition.data, new RowColumnBrowser(mContextRow), "0");
            mSwitch.setChecked(StringExtKt.getBool(s));
        }
    }

    @Override
    protected void updateViewId(int newId)
    {
        mSwitch.setId(newId);
    }

    @Override
    public void addOnValueChangedListener(@NonNull DetailItemWidget.ValueChangedListener listener)
    {
        super.addOnValueChangedListener(listener);
    }

    @Override
    @Nullable
    public String getDataColumn()
    {
        return mDefinition.data;
    }

    @Nullable
    @Override
    public Integer getValue()
    {
        // Returns 1 or 0 and is never null, despite the annotation.
        return mSwitch.isChecked() ? 1 : 0;
    }

    @Override
    public ItemDefinition getDefinition()
    {
        return mDefinition;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_detailitem_switch;
    }

    @Override
    public void updateData(@NonNull CursorRow newRow)
    {
        super.updateData(newRow);
        setValue();
    }

    @Override
    public void fillActionExecutorValues()
    {
        super.fillActionExecutorValues();
        // The action value is the switch's visible label (captionOn or captionOff), not the 1/0
        // data value.
        mActionExecutor.mainValue = mSwitch.getText().toString();
    }

    @Override
    public void clearValue() {

    }

    @Override
    public void setValue(String value) {
        // updateSwitchText is called here as well, because setChecked with an unchanged state does
        // not fire the listener that would otherwise refresh the label.
        mSwitch.setChecked(StringExtKt.getBool(value));
        updateSwitchText();
    }

    @Override
    public boolean isBoundToWidget(DetailItemWidget boundWidget) {
        // A null bindingParentItem means the widget is bound to nothing. Otherwise it must equal
        // the other widget's name exactly.
        return mDefinition.bindingParentItem != null && mDefinition.bindingParentItem.equals(boundWidget.getName());
    }

    @Override
    public void onBoundWidgetValueChanged(DetailItemWidget boundWidget, String value)
    {
        // An empty calculationQuery means parent changes are ignored. If the query throws,
        // newValue stays "" and that empty string still goes to setValue.
        if (!TextUtils.isEmpty(mDefinition.calculationQuery))
        {
            String newValue = "";
            try
            {
                // A parent value of O'Hara is inserted as O''Hara. A null value makes replace
                // throw, which ends in the "" path.
                String query = mDefinition.calculationQuery.replace("{$value}", escapeSqlText(value));
                query = QueryUtils.resolveQuery(query);
                newValue = new SingleLineQueryResult().executeQuery(query).getString();
            }
            catch (Exception e)
            {
            }
            setValue(newValue);
        }
    }

    private static String escapeSqlText(String value) {
        // Doubles single quotes so the value stays inside one SQL string literal, for example it's
        // becomes it''s. Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    private void updateSwitchText() {
        mCaption.setText(getCaption());
        if (mSwitch.isChecked())
            mSwitch.setText(mDefinition.captionOn);
        else
            mSwitch.setText(mDefinition.captionOff);
    }
}
