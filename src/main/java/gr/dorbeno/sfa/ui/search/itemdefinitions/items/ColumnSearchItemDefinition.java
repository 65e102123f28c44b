/*
 * Turns a text value into a SQL condition over one or more comma-separated columns, using the
 * comparison named by mode. getFilterChange wraps the condition in a FilterChange for
 * SearchFilterHandler, and the array overload joins several values with a CategoriesOperator.
 * equals and hashCode rest on caption, columnName and mode, while getKey uses caption and
 * columnName only.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions.items;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.search.view.items.ColumnSearchItemView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;
import gr.dorbeno.sfa.utils.CategoriesOperator;
import gr.dorbeno.sfa.utils.ObjectExtKt;

import java.util.Objects;

/**
 * Search item filtering on one or more columns.
 */

public class ColumnSearchItemDefinition extends SpecificSearchItemDefinition {

    /**
     * Sentinel value that produces "is null" instead of a comparison. It is neither trimmed nor
     * escaped.
     */
    public static final String NULL_VALUE = "null_value";
    public String caption;
    public String columnName;
    public String mode;

    public ColumnSearchItemDefinition(GeneralSearchItemDefinition gen) {
        super(gen);

        this.caption = gen.caption;
        this.columnName = gen.columnName;
        this.mode = gen.mode;
    }

    /**
     * Leaves caption null, so getKey yields "null" followed by the column names.
     */
    public ColumnSearchItemDefinition(String filterColumn, String mode) {
        super(null);
        this.columnName = filterColumn;
        this.mode = mode;
    }

    @Override
    public SearchItemView getView(Context context,
                                  CustomSearchView customView,
                                  ComboItemsHandler comboItemsFactory) {
        return new ColumnSearchItemView(context, this, customView);
    }

    @Override
    public FilterChange getFilterChange(String value) {
        return new FilterChange(this, getFilterText(value));
    }

    public FilterChange getFilterChange(String[] values, CategoriesOperator operator) {
        // An empty array gives a change with null text, which SearchFilterHandler skips.
        if (values.length == 0) {
            return new FilterChange(this, null);
        }
        StringBuilder condition = new StringBuilder(" ( ");
        // The operator's enum name joins the values. For values A and B with an operator named X,
        // the result is " ( A   X  B   ) ", where A and B stand for their own column conditions.
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (i == 0) {
                condition.append(getFilterText(value)).append(" ");
            } else {
                condition
                        .append(" ")
                        .append(operator.name())
                        .append(" ")
                        .append(getFilterText(value))
                        .append(" ");
            }
        }
        condition.append(" ) ");
        return new FilterChange(this, condition.toString());
    }

    private String getFilterText(String value) {
        // Both null and "" produce no condition.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Single quotes are doubled so the value stays inside its SQL literal; for example,
        // O'Brien becomes O''Brien.
        if (!value.equals(NULL_VALUE)) {
            value = value.trim().replace("'", "''");
        }
        // Column names are split on commas without trimming, and each column gets the same
        // comparison joined by OR. For example, "name,code" with mode "starts" and value "ab"
        // gives " ( name like 'ab%'  OR code like 'ab%'  ) ".
        String[] columns = columnName.split(",");
        StringBuilder condition = new StringBuilder();
        condition.append(" ( ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                condition.append(" OR ");
            }
            condition.append(columns[i]);
            if (value.equalsIgnoreCase(NULL_VALUE)) {
                condition.append(" is null ");
            } else if (mode.equalsIgnoreCase("starts")) {
                condition.append(" like '")
                        .append(value)
                        .append("%' ");
            } else if (mode.equalsIgnoreCase("ends")) {
                condition
                        .append(" like '%")
                        .append(value)
                        .append("' ");
            } else if (mode.equalsIgnoreCase("like")) {
                condition
                        .append(" like '%")
                        .append(value)
                        .append("%' ");
            } else if (mode.equalsIgnoreCase("equals")) {
                condition.append(" = '")
                        .append(value)
                        .append("' ");
            } else if (mode.equalsIgnoreCase("complex")) {
                condition.append(checkFilter(value));
            } else {//case like
                condition.append(" like '%")
                        .append(value)
                        .append("%' ");
            }
        }
        condition.append(" ) ");
        return condition.toString();
    }

    // '*' acts as a wildcard; any wildcard turns the match into a like
    private String checkFilter(String value) {
        // For example, "ab*" gives " like 'ab%'" and "ab" gives " = 'ab'". A % typed by the user
        // also switches the match to like.
        String pattern = value.replaceAll("[*]", "%");
        if (pattern.contains("%")) {
            return " like '" + pattern + "'";
        } else {
            return " = '" + pattern + "'";
        }
    }

    @Override
    public int hashCode() {

        // Objects.hash needs API level 19, so older devices fall back to the identity hash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(caption, columnName, mode);
        } else {
            return super.hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (!(o instanceof ColumnSearchItemDefinition)) {
            return false;
        }

        ColumnSearchItemDefinition other = (ColumnSearchItemDefinition) o;

        // Visibility and dependencies play no part, so two items with the same caption, columns
        // and mode are equal.
        return ObjectExtKt.Equals(caption, other.caption)
                && ObjectExtKt.Equals(columnName, other.columnName)
                && ObjectExtKt.Equals(mode, other.mode);
    }

    @Override
    public String getKey() {
        // Concatenated without a separator; for example, caption "Name" and column "name" give the
        // key "Namename".
        return caption + columnName;
    }
}
