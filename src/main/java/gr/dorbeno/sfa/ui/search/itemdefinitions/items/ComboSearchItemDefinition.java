/*
 * Search item whose value is chosen from a combo filled by a query. The constructor copies the
 * query and parent-binding settings from the general definition into a ComboDefinition. That
 * ComboDefinition then drives the view, the spinner parameters, equality and the key. A chosen
 * value becomes an equality condition on the combo's column.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions.items;

import android.content.Context;
import android.os.Build;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboDefinition;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.search.view.items.ComboSearchItemView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerParams;
import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.Objects;

/**
 * SearchItem definition.
 */

public class ComboSearchItemDefinition extends SpecificSearchItemDefinition {

    public ComboDefinition comboDefinition;

    public ComboSearchItemDefinition(GeneralSearchItemDefinition gen) {
        super(gen);
        // Each definition gets its own ComboDefinition. Fields not assigned below keep
        // ComboDefinition's own initial values.
        this.comboDefinition = new ComboDefinition();

        comboDefinition.id = gen.id;
        comboDefinition.caption = gen.caption;
        comboDefinition.columnName = gen.columnName;//for column
        comboDefinition.query = gen.query;
        comboDefinition.queryDisplayValue = gen.queryDisplayValue;
        comboDefinition.queryDataValue = gen.queryDataValue;
        // The general definition stores this flag as text, and getBool converts it to a boolean.
        comboDefinition.autoSelectSingleValue = StringExtKt.getBool(gen.autoSelectSingleValue);
        comboDefinition.bindingFilterColumn = gen.binding_filterColumn;
        comboDefinition.bindingParentColumn = gen.binding_parentColumn;
        comboDefinition.bindingParentItem = gen.binding_parentItem;
        comboDefinition.orderBy = gen.orderBy;
    }

    @Override
    public SearchItemView getView(Context context,
                                  CustomSearchView customView,
                                  ComboItemsHandler comboItemsFactory) {
        return new ComboSearchItemView(context, this, customView, comboItemsFactory);
    }

    @Override
    public FilterChange getFilterChange(String value) {
        return new FilterChange(this, getFilterText(value));
    }

    private String getFilterText(String value) {
        // Only null yields no condition. An empty value still gives " (col = '') ", unlike the
        // column item, which treats empty text as no filter.
        if (value == null) {
            return null;
        }

        // The value is trimmed and its quotes are doubled, so "O'Neil " becomes O''Neil.
        value = value
                .trim()
                .replace("'", "''");

        StringBuilder condition = new StringBuilder(" (");
        condition
                .append(comboDefinition.columnName)
                .append(" = '")
                .append(value)
                .append("') ");
        return condition.toString();
    }

    /**
     * Builds fresh parameters for each call. Fields such as queryDefaultFilters, queryOrderBy and
     * showEmptyValue are not set by this class's constructor, so they carry whatever the
     * ComboDefinition holds.
     */
    public SpinnerParams getSpinnerParams() {
        SpinnerParams sp = new SpinnerParams();
        sp.query = comboDefinition.query;
        sp.dataValue = comboDefinition.queryDataValue;
        sp.displayValue = comboDefinition.queryDisplayValue;
        sp.filter = comboDefinition.queryDefaultFilters;
        sp.orderBy = comboDefinition.queryOrderBy;
        sp.autoSelectSingleValue = comboDefinition.autoSelectSingleValue;
        sp.autoSelectFirstValue = comboDefinition.autoSelectFirstValue;
        sp.showEmptyValue = comboDefinition.showEmptyValue;
        sp.queryParams = comboDefinition.queryParams;
        sp.disabledOnEmptyParent = comboDefinition.disabledOnEmptyParent;
        sp.additionalColumnsCheck = comboDefinition.additionalColumnsCheck;
        return sp;
    }

    @Override
    public int hashCode() {

        // The hash uses only comboDefinition, matching equals. The API level 19 guard is the same
        // as in the column item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(comboDefinition);
        } else {
            return super.hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        // isAssignableFrom also accepts subclasses. Equality then depends entirely on
        // ComboDefinition.equals and ignores visibility and dependencies.
        if (!ComboSearchItemDefinition.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        final ComboSearchItemDefinition other = (ComboSearchItemDefinition) o;
        return comboDefinition == null ? other.comboDefinition == null : comboDefinition.equals(other.comboDefinition);
    }

    @Override
    public String getKey() {
        // Same caption-plus-column form as the column item's key, taken here from the combo
        // definition.
        return comboDefinition.caption + comboDefinition.columnName;
    }
}
