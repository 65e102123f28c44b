/*
 * Carries every setting a search item may need, whatever its type, and can be passed between
 * Android components as a Parcelable. SearchItemDefinitionFactory reads itemType to choose the
 * specific definition, which copies only the fields it uses. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them, and that order is not the declaration
 * order.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.ArrayList;

/**
 * General definition for SearchItems.
 * Turned into a SpecificSearchItemDefinition by SearchItemDefinitionFactory.
 */
public class GeneralSearchItemDefinition implements Parcelable {
    public String id;
    public int sequence;
    public String itemType;
    // general
    public String caption;
    public String columnName;
    public String binding_filterColumn;
    public String binding_parentItem;
    public String binding_parentColumn;
    public String sqlFormat;
    public String mode;
    public String filter;
    public String default_operator;
    public String default_value;
    public String value_operation;
    public boolean visible;
    public boolean disabledOnEmptyParent;
    /**
     * Ids of definitions registered through addDependedChild. SpecificSearchItemDefinition takes
     * this same list object rather than a copy.
     */
    ArrayList<String> dependedDefinitions;
    // Combo
    public String query;
    public String queryDisplayValue;
    public String queryDataValue;
    public String autoSelectSingleValue;
    public String orderBy;


    /**
     * Starts with an empty list so that addDependedChild can append without a null check.
     */
    public GeneralSearchItemDefinition() {
        dependedDefinitions = new ArrayList<>();
    }

    /**
     * Mirrors writeToParcel step by step. For example, autoSelectSingleValue is read before
     * queryDataValue because it is written before it. Booleans travel as ints, where 1 means true.
     */
    protected GeneralSearchItemDefinition(Parcel in) {
        id = in.readString();
        sequence = in.readInt();
        itemType = in.readString();
        caption = in.readString();
        columnName = in.readString();
        mode = in.readString();
        query = in.readString();
        queryDisplayValue = in.readString();
        autoSelectSingleValue = in.readString();
        queryDataValue = in.readString();
        binding_parentItem = in.readString();
        binding_parentColumn = in.readString();
        binding_filterColumn = in.readString();
        sqlFormat = in.readString();
        filter = in.readString();
        default_operator = in.readString();
        value_operation = in.readString();
        visible = in.readInt() == 1;
        disabledOnEmptyParent = in.readInt() == 1;
        default_value = in.readString();
        // Pairs with writeStringList in writeToParcel and rebuilds the ids into a new list.
        dependedDefinitions = in.createStringArrayList();
        orderBy = in.readString();
    }

    /**
     * A new field must be added at the same position here and in the Parcel constructor; otherwise
     * every later field is read into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(sequence);
        dest.writeString(itemType);
        dest.writeString(caption);
        dest.writeString(columnName);
        dest.writeString(mode);
        dest.writeString(query);
        dest.writeString(queryDisplayValue);
        dest.writeString(autoSelectSingleValue);
        dest.writeString(queryDataValue);
        dest.writeString(binding_parentItem);
        dest.writeString(binding_parentColumn);
        dest.writeString(binding_filterColumn);
        dest.writeString(sqlFormat);
        dest.writeString(filter);
        dest.writeString(default_operator);
        dest.writeString(value_operation);
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(disabledOnEmptyParent ? 1 : 0);
        dest.writeString(default_value);
        dest.writeStringList(dependedDefinitions);
        dest.writeString(orderBy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeneralSearchItemDefinition> CREATOR = new Creator<GeneralSearchItemDefinition>() {
        @Override
        public GeneralSearchItemDefinition createFromParcel(Parcel in) {
            return new GeneralSearchItemDefinition(in);
        }

        @Override
        public GeneralSearchItemDefinition[] newArray(int size) {
            return new GeneralSearchItemDefinition[size];
        }
    };

    /**
     * Adds the child's id only when it is non-blank and not already present, so repeated calls
     * with the same child leave a single entry.
     */
    public void addDependedChild(GeneralSearchItemDefinition def) {
        if (!StringExtKt.isNullOrBlank(def.id) && !dependedDefinitions.contains(def.id)) {
            dependedDefinitions.add(def.id);
        }
    }
}
