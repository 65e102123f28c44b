/*
 * Builds a "column operator value" SQL comparison for numeric search fields. The constructor
 * copies the caption, column, default operator, default value and an optional value expression.
 * The one-argument getFilterChange is enabled and uses "="; the three-argument form lets the
 * caller choose the operator or turn the item off. Before the value is written into the SQL, it
 * may be passed through the value expression. toSqlValue then leaves numbers bare and quotes
 * everything else.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions.items;

import android.content.Context;
import android.os.Build;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.search.view.items.NumberCompareSearchItemView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;
import gr.dorbeno.sfa.utils.ObjectExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.Objects;

/**
 * Item definition for comparing number items.
 */
public class NumberCompareSearchItemDefinition extends SpecificSearchItemDefinition {

    /**
     * This placeholder marks where the user's value is substituted into valueOperation.
     */
    private static final String VALUE = "{{v}}";

    public String caption;
    public String columnName;

    public String defaultOperator;

    public String defaultValue;

    /**
     * Optional expression template. For example, with "{{v}}*100" and the value "5", the text
     * "5*100" is evaluated. If eval yields 500.0, the SQL uses "500.0".
     */
    private String valueOperation;

    public NumberCompareSearchItemDefinition(GeneralSearchItemDefinition generalSearchItemDefinition) {
        super(generalSearchItemDefinition);
        this.caption = generalSearchItemDefinition.caption;
        this.columnName = generalSearchItemDefinition.columnName;
        this.defaultOperator = generalSearchItemDefinition.default_operator;
        this.valueOperation = generalSearchItemDefinition.value_operation;
        this.defaultValue = generalSearchItemDefinition.default_value;
    }

    @Override
    public SearchItemView getView(Context context, CustomSearchView parent, ComboItemsHandler itemsHandler) {
        return new NumberCompareSearchItemView(context, this, parent);
    }

    @Override
    public FilterChange getFilterChange(String value) {
        return getFilterChange(true, "=", value);
    }

    public FilterChange getFilterChange(boolean enabled, String operatorSymbol, String value) {
        return new FilterChange(this, getFilterText(enabled, operatorSymbol, value));
    }

    private String getFilterText(boolean enabled, String operatorSymbol, String value) {
        if (!enabled) {
            // A disabled item gives empty text, not null.
            return "";
        }

        if (!StringExtKt.isNullOrBlank(valueOperation) && valueOperation.contains(VALUE)) {
            String newValue = valueOperation.replace(VALUE, value);
            Double result = StringExtKt.eval(newValue);
            // When eval returns null, the original value is kept unchanged.
            if (result != null) {
                value = result.toString();
            }
        }

        return " " + columnName + " " + operatorSymbol + " " + toSqlValue(value);
    }

    /**
     * Any value that Double.parseDouble accepts is emitted as is. Anything else becomes a quoted
     * literal with inner single quotes doubled, so it's becomes 'it''s'.
     */
    private static String toSqlValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            Double.parseDouble(value);
            return value;
        } catch (NumberFormatException e) {
            return "'" + value.replace("'", "''") + "'";
        }
    }

    @Override
    public int hashCode() {
        // java.util.Objects is only available from KitKat onwards. On that path the hash covers
        // the same five fields that equals compares.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Objects.hash(caption, columnName, defaultOperator, defaultValue, valueOperation) : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!NumberCompareSearchItemDefinition.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        final NumberCompareSearchItemDefinition other = (NumberCompareSearchItemDefinition) o;

        // Equality compares the five configuration fields one by one through ObjectExtKt.Equals.
        return ObjectExtKt.Equals(this.caption, other.caption) &&
                ObjectExtKt.Equals(this.columnName, other.columnName) &&
                ObjectExtKt.Equals(this.defaultOperator, other.defaultOperator) &&
                ObjectExtKt.Equals(this.defaultValue, other.defaultValue) &&
                ObjectExtKt.Equals(this.valueOperation, other.valueOperation);
    }

    @Override
    public String getKey() {
        // The key is the caption followed directly by the column name, with no separator.
        return caption + columnName;
    }
}
