/*
 * Describes a combo box item in a details view: it wraps a ComboDefinition, records the ids of
 * other combos that depend on it, and turns its settings into spinner parameters. getSpinnerParams
 * copies the definition's query settings into a new SpinnerParams. getBindingParents splits the
 * definition's parent item string into the ids of the items this combo is bound to.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.combo;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerParams;
import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.ArrayList;

/**
 * Specialized details view item definition for combo boxes.
 */
public class ComboItemDefinition extends ItemDefinition {
    /**
     * Ids of child combos that depend on this one. addDependedChild keeps the list free of
     * duplicates and of null or blank ids.
     */
    public ArrayList<String> dependedDefinitions;
    public ComboDefinition comboDefinition;

    public ComboItemDefinition() {
        super();
        comboDefinition = new ComboDefinition();
        dependedDefinitions = new ArrayList<>();
    }

    /**
     * Builds a new SpinnerParams on each call by copying fields from comboDefinition one by one.
     * Object-valued fields such as preSelectedValueDefinition and queryParams are assigned by
     * reference, so the returned params share them with this definition.
     */
    public SpinnerParams getSpinnerParams() {
        SpinnerParams spinnerParams = new SpinnerParams();
        spinnerParams.query = comboDefinition.query;
        spinnerParams.initialDataValue = comboDefinition.queryInitialDataValue;
        spinnerParams.dataValue = comboDefinition.queryDataValue;
        spinnerParams.searchValue = comboDefinition.querySearchValue;
        spinnerParams.displayValue = comboDefinition.queryDisplayValue;
        spinnerParams.filter = comboDefinition.queryDefaultFilters;
        spinnerParams.orderBy = comboDefinition.queryOrderBy;
        spinnerParams.autoSelectSingleValue = comboDefinition.autoSelectSingleValue;
        spinnerParams.autoSelectFirstValue = comboDefinition.autoSelectFirstValue;
        spinnerParams.showEmptyValue = comboDefinition.showEmptyValue;
        spinnerParams.preSelectedValueDefinition = comboDefinition.preSelectedValueDefinition;
        spinnerParams.queryParams = comboDefinition.queryParams;
        spinnerParams.disabledOnEmptyParent = comboDefinition.disabledOnEmptyParent;
        spinnerParams.addNew = comboDefinition.addNew;
        spinnerParams.additionalColumnsCheck = comboDefinition.additionalColumnsCheck;

        return spinnerParams;
    }

    public String getID() {
        return comboDefinition.id;
    }

    public String getBindingParentID() {
        return comboDefinition.bindingParentItem;
    }

    /**
     * Registers a combo that is dependent from this definition in the list of depended definitions.
     */
    public void addDependedChild(ComboItemDefinition iDef) {
        String id = iDef.getID();

        // A child without a usable id is ignored, so the list holds only ids that can be looked
        // up.
        if (StringExtKt.isNullOrBlank(id)) {
            return;
        }

        // The contains check keeps each id once, even if the same child registers twice.
        if (!dependedDefinitions.contains(id)) {
            dependedDefinitions.add(id);
        }
    }

    @Override
    public String []getBindingParents() {
        // bindingParentItem may name several parents separated by commas; for example "A,B" yields
        // {"A","B"}. Parts are not trimmed, so "A, B" yields " B". A null value gives an empty
        // array, not null.
        if (comboDefinition.bindingParentItem != null) {
            return comboDefinition.bindingParentItem.split(",");
        }
        return new String[0];
    }
}
