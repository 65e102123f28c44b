package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode;

import java.util.ArrayList;

/**
 * Super class for all field item definitions.
 */
public abstract class ItemDefinition {

    public DetailViewMode mode;
    public String name;
    public String data;
    public String initialValue;

    public String actionType;

    /**
     * Names of the other fields that this field affects.
     */
    public String alterColumns;

    /**
     * The field that data from this one must go
     */
    public String screenField;
    public String varCaption;    // For dynamic value field captions
    public String caption;       // For constant caption label
    /**
     * Kept apart from the isReadOnly flag; nothing here keeps the two in step.
     */
    public String isReadOnlyStr = "false"; // String version of the read-only attribute
    /**
     * A flag that tells whether this field contains data that must be locked against change on edit.
     */
    public boolean isReadOnly;
    /*
     * A flag that tells whether this definition must be hidden from UI.
     */
    public boolean isHidden;
    public boolean isRequired;
    public String editable;
    public String validation = null;
    public String referenceValue;
    public ArrayList<MirrorField> mirrorFields = new ArrayList<>();

    public boolean nullWhenEmpty;

    public boolean ignoreChanges;


    public boolean showWhenEmpty;

    /**
     * @return The names of the binding parents of this field
     */
    public String[] getBindingParents() {
        return new String[]{};
    }

}
