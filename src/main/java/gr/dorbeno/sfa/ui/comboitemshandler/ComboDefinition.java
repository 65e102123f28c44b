/*
 * Holds the configuration of one combo as public, directly mutable fields: its caption and column
 * bindings, the query pieces that load and order its items, its link to a parent combo, and flags
 * for selection behaviour. equals compares most of the string fields null-safely, plus the two
 * auto-select flags. hashCode feeds a listed set of fields to Objects.hash. copy builds an
 * instance whose query parameter list and pre-selected value definition are not the source's own
 * objects.
 */
package gr.dorbeno.sfa.ui.comboitemshandler;

import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ComboQueryParam;
import gr.dorbeno.sfa.ui.detailsview.definition.lookup.PreSelectedValueDefinition;

import java.util.ArrayList;
import java.util.Objects;

public class ComboDefinition {
    public String caption;
    public String columnName;
    public String dataColumn;
    public String query;
    public String queryDisplayValue;
    public String queryDataValue;
    public String queryOrderBy;
    public String queryDefaultFilters;
    public String queryInitialDataValue;
    public String initialValue;
    public String querySearchValue;
    public String bindingFilterColumn;
    public String bindingParentColumn;
    public String bindingParentItem;
    public String actionAddress;
    public boolean disabledOnEmptyParent;
    public boolean autoSelectSingleValue;
    public boolean autoSelectFirstValue;
    /**
     * Defaults to true, so a new definition shows an empty entry unless a caller turns it off;
     * copy carries the current value across.
     */
    public boolean showEmptyValue = true;
    public boolean addNew;
    public PreSelectedValueDefinition preSelectedValueDefinition;

    /**
     * Final, so the list object itself is never replaced; callers add to it, and copy fills the
     * new instance's own list rather than sharing this one.
     */
    final public ArrayList<ComboQueryParam> queryParams = new ArrayList<>();
    public String orderBy;
    public String additionalColumnsCheck ="";


    public ComboDefinition() {
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates null fields, so a definition with unset strings still hashes
        // without error.
        return Objects.hash(id, caption, columnName, dataColumn, initialValue, query, queryDisplayValue, queryDataValue, querySearchValue, queryOrderBy,
                bindingFilterColumn, bindingParentColumn, bindingParentItem, autoSelectSingleValue, showEmptyValue, disabledOnEmptyParent, addNew, orderBy);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // isAssignableFrom lets instances of subclasses through this check, so a subclass can
        // compare equal on the fields below.
        if (!ComboDefinition.class.isAssignableFrom(o.getClass()))
            return false;
        final ComboDefinition other = (ComboDefinition) o;
        // Each block treats two nulls as equal and a null against a value as different, and
        // returns false at the first field that differs.
        if (caption == null) {
            if (other.caption != null)
                return false;
        } else if (!caption.equals(other.caption))
            return false;
        if (columnName == null) {
            if (other.columnName != null)
                return false;
        } else if (!columnName.equals(other.columnName))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (dataColumn == null) {
            if (other.dataColumn != null)
                return false;
        } else if (!dataColumn.equals(other.dataColumn))
            return false;
        if (initialValue == null) {
            if (other.initialValue != null)
                return false;
        } else if (!initialValue.equals(other.initialValue))
            return false;
        if (query == null) {
            if (other.query != null)
                return false;
        } else if (!query.equals(other.query))
            return false;
        if (queryDataValue == null) {
            if (other.queryDataValue != null)
                return false;
        } else if (!queryDataValue.equals(other.queryDataValue))
            return false;
        if (querySearchValue == null) {
            if (other.querySearchValue != null)
                return false;
        } else if (!querySearchValue.equals(other.querySearchValue))
            return false;
        if (queryDisplayValue == null) {
            if (other.queryDisplayValue != null)
                return false;
        } else if (!queryDisplayValue.equals(other.queryDisplayValue))
            return false;
        if (queryOrderBy == null) {
            if (other.queryOrderBy != null)
                return false;
        } else if (!queryOrderBy.equals(other.queryOrderBy))
            return false;
        if (bindingFilterColumn == null) {
            if (other.bindingFilterColumn != null)
                return false;
        } else if (!bindingFilterColumn.equals(other.bindingFilterColumn))
            return false;
        if (bindingParentColumn == null) {
            if (other.bindingParentColumn != null)
                return false;
        } else if (!bindingParentColumn.equals(other.bindingParentColumn))
            return false;
        if (bindingParentItem == null) {
            if (other.bindingParentItem != null)
                return false;
        } else if (!bindingParentItem.equals(other.bindingParentItem))
            return false;
        if (orderBy == null) {
            if (other.orderBy != null)
                return false;
        } else if (!orderBy.equals(other.orderBy))
            return false;
        // Once all compared strings match, the result rests on autoSelectSingleValue and
        // autoSelectFirstValue; the other boolean flags are not consulted here.
        return autoSelectSingleValue == other.autoSelectSingleValue && autoSelectFirstValue == other.autoSelectFirstValue;
    }

    /**
     * @return a copy of this combo's definition
     */
    public ComboDefinition copy() {
        // Strings are immutable, so assigning them shares nothing that can change; the mutable
        // members are handled separately below.
        final ComboDefinition copy = new ComboDefinition();
        copy.id = this.id;
        copy.caption = this.caption;
        copy.columnName = this.columnName;
        copy.dataColumn = this.dataColumn;
        copy.initialValue = this.initialValue;
        copy.query = this.query;
        copy.queryDisplayValue = this.queryDisplayValue;
        copy.queryInitialDataValue = this.queryInitialDataValue;
        copy.queryDataValue = this.queryDataValue;
        copy.querySearchValue = this.querySearchValue;
        copy.queryOrderBy = this.queryOrderBy;
        copy.queryDefaultFilters = this.queryDefaultFilters;
        copy.bindingFilterColumn = this.bindingFilterColumn;
        copy.bindingParentColumn = this.bindingParentColumn;
        copy.bindingParentItem = this.bindingParentItem;
        copy.actionAddress = this.actionAddress;
        copy.disabledOnEmptyParent = this.disabledOnEmptyParent;
        copy.autoSelectSingleValue = this.autoSelectSingleValue;
        copy.autoSelectFirstValue = this.autoSelectFirstValue;
        copy.showEmptyValue = this.showEmptyValue;
        copy.addNew = this.addNew;
        // A null pre-selected definition stays null; otherwise the copy gets the result of its own
        // copy() instead of the same object.
        copy.preSelectedValueDefinition = this.preSelectedValueDefinition == null ? null : this.preSelectedValueDefinition.copy();
        // Each parameter's getClone() result goes into the copy's list, so adding or removing
        // params on one definition does not change the other's list. For example, a source with 2
        // params yields a copy whose list holds 2 entries.
        for (final ComboQueryParam param : this.queryParams) {
            copy.queryParams.add(param.getClone());
        }
        copy.orderBy = this.orderBy;
        return copy;
    }

    /**
     * Declared after the methods but used like the other fields: it is compared in equals, hashed,
     * and copied.
     */
    public String id;

}
