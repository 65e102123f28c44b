/*
 * Text entry detail item built on a Material TextInputLayout and bound to a data column of the
 * context row. It has an optional icon that opens a picker filled by a SQL query. The constructor
 * finds the views, takes the combo definition and wraps the EditText in a ControlledTextWatcher
 * before calling initialize(). initialize() sets the starting text, keyboard type, input filters,
 * gravity, read-only state and icon. Code-driven text goes through watcher.setText, and changes
 * the watcher reports reach afterTextChanged, which forwards them to onValueChanged. Bound parent
 * widgets can recompute the text through calculationQuery and switch the required flag.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboDefinition;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.TextItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ComboQueryParam;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;
import gr.dorbeno.sfa.ui.views.combopicker.ComboPickerFragment;
import gr.dorbeno.sfa.ui.views.combopicker.DefaultComboItem;
import gr.dorbeno.sfa.ui.views.edittext.KeyboardType;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.DataResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryUtils;
import gr.dorbeno.sfa.utils.textutils.ControlledTextWatcher;
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter;
import gr.dorbeno.sfa.utils.textutils.RegexInputFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.text.StringsKt;

import org.mariuszgromada.math.mxparser.Expression;

/**
 * The basic EditText field.
 */
public class TextItemWidget extends DetailItemWidget
{

    protected final TextInputLayout mText;
    protected final ImageView mIcon;
    protected final TextItemDefinition mDefinition;
    /**
     * The DetailsView container. It resolves each combo query parameter value when the icon is
     * clicked.
     */
    private final DataResolver dataResolver;
    private final EditText editText;
    /**
     * Holds definition.comboDefinition.copy(), or null when no combo is defined. A null combo
     * makes an icon click do nothing.
     */
    private final ComboDefinition combo;
    private final ControlledTextWatcher watcher;
    /**
     * The last text handled by afterTextChanged. A notification carrying the same text is dropped.
     */
    private String mLastText = null;
    /**
     * Set by the first user edit. Together with ignoreCalcAfterChange it stops calculationQuery
     * from overwriting what the user typed.
     */
    private boolean changedByUser = false;

    public TextItemWidget(Context context, TextItemDefinition definition, CursorRow contextRow,
                          DetailsView widgetsContainer)
    {
        super(context, contextRow, widgetsContainer);

        this.mText = findViewById(R.id.text_item_value);
        this.dataResolver = widgetsContainer;
        final EditText editText = this.mText.getEditText();
        // The layout must place an EditText inside the TextInputLayout. Without one the widget
        // cannot work, so construction fails at once.
        if (editText == null)
            throw new IllegalStateException("error during initialization, til edittext cannot be null");
        this.editText = editText;

        mDefinition = definition;
        combo = definition.comboDefinition == null ? null : definition.comboDefinition.copy();

        mIcon = findViewById(R.id.detail_item_image);
        // The lambda returns kotlin Unit because the watcher's callback is a Kotlin function type.
        watcher =
                new ControlledTextWatcher(this.editText, null, null, (editable, fromUserInput) -> afterTextChanged(editable, fromUserInput));
        // initialize() runs last because it relies on editText, mIcon and watcher already being
        // assigned.
        initialize();
    }

    @Override
    public ItemDefinition getDefinition()
    {
        return mDefinition;
    }

    /**
     * Executes the basic preliminary actions that need to be performed in order for the item to
     * function.
     */
    protected void initialize()
    {
        mText.setHint(getCaption());
        // Unlike the switch widget, the id is applied even when mViewId is -1.
        mText.setId(mViewId);

        // The starting text is set before the input type and filters. TextView runs its filters on
        // setText, so this text is not trimmed by the length, regex or decimal filters below.
        setInitialValue();

        KeyboardType keyboardType = KeyboardType.fromString(mDefinition.inputType);

        // An unknown or missing inputType falls back to plain text. The multi-line flag is added
        // on top when multiline is set.
        int inputType = (keyboardType == null ? KeyboardType.TEXT : keyboardType).getAndroidInputType();
        editText.setInputType(inputType | (mDefinition.multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));

        List<InputFilter> filters = new ArrayList<>();
        // A maxLength of zero or less means no length limit.
        if (mDefinition.maxLength > 0)
            filters.add(new InputFilter.LengthFilter(mDefinition.maxLength));

        // A "regex:" format always wins. The decimal filter applies only to the DECIMAL keyboard.
        // Its varFormat may be a row binding with default "2", so a value resolving to "3" gives
        // DecimalInputFilter(3), while a non-number or 0 adds no filter.
        if (mDefinition.varFormat != null && mDefinition.varFormat.startsWith("regex:"))
            filters.add(new RegexInputFilter(mDefinition.varFormat));
        else if (mDefinition.varFormat != null && keyboardType == KeyboardType.DECIMAL)
        {
            final String resolvedDecimal = DataBindingResolver.resolve(mDefinition.varFormat, new RowColumnBrowser(mContextRow), "2");
            final Integer count = StringsKt.toIntOrNull(resolvedDecimal != null ? resolvedDecimal : "2");
            if (count != null && count > 0)
                filters.add(new DecimalInputFilter(count));
        }
        // When no filter applies, the EditText keeps the filters it already had.
        if (!filters.isEmpty())
        {
            InputFilter[] filterArray = new InputFilter[filters.size()];
            filterArray = filters.toArray(filterArray);
            editText.setFilters(filterArray);
        }

        if (mDefinition.maxLines > 0)
            editText.setMaxLines(mDefinition.maxLines);

        checkEditType();

        setReadOnly(mDefinition.isReadOnly);

        editText.setOnTouchListener((v, event) -> {
            return viewTouched(v, event);
        });

        // Turning off horizontal scrolling lets long text wrap instead of running off to one side.
        editText.setHorizontallyScrolling(false);

        mIcon.setOnClickListener(this::onIconViewClicked);
        // The click listener is attached whatever the icon. The icon is shown only when its name
        // maps to a drawable resource.
        Integer icon = IconUtils.getIconIdFromName(mDefinition.icon);

        if (icon != null)
        {
            mIcon.setVisibility(VISIBLE);
            mIcon.setImageResource(icon);
        }
        else
        {
            mIcon.setVisibility(GONE);
        }
    }

    private Unit afterTextChanged(@Nullable Editable s, boolean fromUserInput) {
        // A null Editable, or text equal to the last handled text, is ignored without touching
        // changedByUser.
        if (s == null || (mLastText != null && mLastText.equals(s.toString())))
            return Unit.INSTANCE;
        if (fromUserInput)
            changedByUser = true;
        // mLastText is updated even when ignoreChanges suppresses the change notification below.
        mLastText = s.toString();
        final String txt = s.toString();
        // A change is forwarded once the base flag hasChangedAtLeastOnce is true, or when there is
        // no initial value, or when the text differs from it. For example, with initialValue "5",
        // setting "5" again is not reported while that flag is still false.
        if (!mDefinition.ignoreChanges && (hasChangedAtLeastOnce || initialValue == null || !initialValue.equals(txt)))
            onValueChanged(this, mDefinition.data, txt);
        return Unit.INSTANCE;
    }


    @Override
    protected String validate(String validationRule, Map<String, String> definitions) {
        try
        {
            // Empty text on an optional field passes without evaluating the rule.
            if (!getDefinition().isRequired && getValue().toString().isEmpty())
                return null;

            String value = getValue() == null? "" : getValue().toString();
            // Whitespace is stripped from the rule before {{value}} is substituted, so spaces
            // inside the value survive. Example: "{{value}} > 10" with text 12 becomes "12>10",
            // which evaluates to 1.0 and passes.
            String formula = validationRule.replaceAll("\\s", "").replace("{{value}}", value);
            Expression expression = new Expression(formula);
            double result = expression.calculate();
            // Only an exact 1.0 passes. Any other result, or an exception (which is reported),
            // returns the translated failure message naming the caption.
            if (result == 1.0)
                return null;
        }
        catch (Exception e)
        {
            ErrorReporter.reportError(e);
        }
        return Localization.INSTANCE.translate("Η επικύρωση του πεδίου %s απέτυχε", getCaption());
    }

    /**
     * Loads the combo items in the background and shows a picker for them.
     */
    protected void onIconViewClicked(View view)
    {
        // The query work runs on a background thread. Only the picker is shown on the UI thread.
        AsyncThread.Start(c -> {
            if (combo == null)
                return;
            List<ComboItem> items = new ArrayList<>();
            try (MainDBHelper helper = new MainDBHelper(getContext()))
            {
                // Parameter values are resolved again on every click, so they follow the
                // container's current data.
                for (ComboQueryParam param : combo.queryParams)
                {
                    param.resolvedValue = dataResolver.resolveData(param.value);
                }
                // The SQL is built in order: base query, then " WHERE " with the default filters,
                // then " ORDER BY ", and only then are [[name]] placeholders replaced.
                String query = combo.query;
                if (!TextUtils.isEmpty(combo.queryDefaultFilters))
                    query += " WHERE " + combo.queryDefaultFilters;
                if (!TextUtils.isEmpty(combo.queryOrderBy))
                    query += " ORDER BY " + combo.queryOrderBy;
                for (ComboQueryParam param : combo.queryParams)
                {
                    // A resolved value is quote-escaped before insertion, for example O'Brien
                    // becomes O''Brien for [[cust]]. An unresolved parameter inserts its raw value
                    // text instead.
                    if (param.resolvedValue != null)
                        query = query.replace("[[" + param.name + "]]", escapeSqlText(param.resolvedValue));
                    else
                        query = query.replace("[[" + param.name + "]]", param.value);
                }

                String resolved = QueryUtils.resolveQuery(query);
                LogCat.log(() -> "combo query : " + resolved);
                try (SQLiteDatabase db = helper.getReadableDatabase();
                     Cursor cursor = db.rawQuery(resolved, null))
                {
                    int dataColumnIndex = cursor.getColumnIndex(combo.queryDataValue);
                    int displayColumnIndex = cursor.getColumnIndex(combo.queryDisplayValue);
                    // If either configured column is missing from the result, the list stays empty
                    // and no picker appears.
                    if (dataColumnIndex >= 0 && displayColumnIndex >= 0)
                    {
                        if (cursor.moveToFirst())
                        {
                            do
                            {
                                String value = cursor.getString(dataColumnIndex);
                                String displayValue = cursor.getString(displayColumnIndex);
                                items.add(new DefaultComboItem(value, displayValue));
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A query or database error is reported and no picker is shown.
                ErrorReporter.reportError(e, true);
                return;
            }
            // An empty result shows nothing at all.
            if (items.isEmpty())
                return;
            c.runOnUi(() -> {
                // The widget's Context must be a FragmentActivity for the picker to be shown. The
                // chosen item's name is written through the watcher so the text change goes
                // through afterTextChanged.
                ComboPickerFragment.getInstance(null, items)
                        .setOnValuePickedListener(item -> watcher.setText(item.getName()))
                        .show(((FragmentActivity) getContext()).getSupportFragmentManager());
            });
        });
    }

    @Override
    public void setReadOnly(boolean isReadOnly)
    {
        // Both the text field and the icon are disabled, so a read-only field cannot be filled
        // from the picker either.
        super.setReadOnly(isReadOnly);

        editText.setEnabled(!isReadOnly);
        mIcon.setEnabled(!isReadOnly);
    }

    /**
     * Sets an initial value to the widget based on the initialValue property.
     */
    private void setInitialValue()
    {
        if (!StringExtKt.isNullOrBlank(mDefinition.initialValue))
        {
            // The initial value binding resolves against the context row with default "". The
            // resolved text is also kept in initialValue, which afterTextChanged compares against.
            String text = DataBindingResolver.resolve(mDefinition.initialValue, new RowColumnBrowser(mContextRow), "");
            watcher.setText(text);
            initialValue = text;
        }
        else
        {
            setValue();
        }

        // it should be called even if there is no initial value
        showRequired(editText.getText() == null || editText.getText().length() == 0);

        // The base initialized() is called only after the starting text and the required marker
        // are in place.
        super.initialized();
    }

    /**
     * Updates the widget's text with the value of the data property from the current context row.
     */
    private void setValue()
    {
        final String name = DataBindingResolver.trimColumn(mDefinition.data);
        // A null column name, or a column the row does not have, leaves the current text
        // unchanged.
        if (name != null && mContextRow.contains(name))
        {
            // The column is wrapped back into a "{{name}}" binding, so only the trimmed column is
            // resolved.
            String txtValue = DataBindingResolver.resolve("{{" + name + "}}", new RowColumnBrowser(mContextRow), "");
            watcher.setText(txtValue);
        }
    }


    /**
     * Changes the gravity of entered text according to the EditType property
     */
    private void checkEditType()
    {
        // "TYPE_TEXT" aligns text to the start and any other non-blank editType aligns it to the
        // end. A blank editType keeps the layout's gravity.
        if (!StringExtKt.isNullOrBlank(mDefinition.editType))
        {
            if (mDefinition.editType.equals("TYPE_TEXT"))
                editText.setGravity(Gravity.START);
            else
                editText.setGravity(Gravity.END);
        }
    }

    @Override
    @Nullable
    public String getDataColumn()
    {
        return mDefinition.data;
    }

    @Override
    protected void updateViewId(int newId)
    {
        mText.setId(newId);
    }

    @Nullable
    @Override
    public Object getValue()
    {
        // Returns the current text as a String, never null.
        return editText.getText().toString();
    }

    @Override
    public void setValue(String value) {
        watcher.setText(value);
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
        mActionExecutor.mainValue = editText.getText().toString();
    }

    @Override
    public void clearValue() {

    }

    @Override
    public boolean isBoundToWidget(DetailItemWidget boundWidget) {
        return mDefinition.bindingParentItem != null && mDefinition.bindingParentItem.equals(boundWidget.getName());
    }

    @Override
    public void onBoundWidgetValueChanged(DetailItemWidget boundWidget, String value)
    {
        // The calculation is skipped once the user has typed, but only when ignoreCalcAfterChange
        // is set. If the query fails, the empty string is set as the text.
        if (!TextUtils.isEmpty(mDefinition.calculationQuery) && !(mDefinition.ignoreCalcAfterChange && changedByUser))
        {
            LogCat.log("TextItemWidget", () -> mDefinition.name + " changed by user " + changedByUser);
            String newValue = "";
            try
            {
                String query = mDefinition.calculationQuery.replace("{$value}", escapeSqlText(value));
                query = QueryUtils.resolveQuery(query);
                newValue = new SingleLineQueryResult().executeQuery(query).getString();
            }
            catch (Exception e)
            {
            }
            setValue(newValue);
        }
        if (!TextUtils.isEmpty(mDefinition.requiredbind))
        {
            // The parent's value, read as a boolean, becomes the definition's isRequired flag.
            // setRequired is called only while the field is empty, so filled text keeps its
            // current marker even though the flag changes.
            boolean required = StringExtKt.getBool(value);
            getDefinition().isRequired = required;
            if (((String) getValue()).isEmpty())
                setRequired(required);
        }
    }

    private static String escapeSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.view_detailitem_text;
    }
}
