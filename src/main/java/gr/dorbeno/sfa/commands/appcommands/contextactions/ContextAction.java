/*
 * Holds one configurable action: its title, command, parameters, visibility and enabled flags,
 * sub-actions, variables and view entities. It travels between Android components as a Parcelable,
 * and the Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 * resolveVariables changes the instance in place: it replaces values that begin with "@" using a
 * VariableResolver built from the action's own variables and a CursorRow. calculatedVisibility
 * evaluates a "#...#" visibleStr against a row without changing any field. copy() builds a new
 * instance with its own lists and recurses into sub-actions and entities.
 */
package gr.dorbeno.sfa.commands.appcommands.contextactions;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.collections.CollectionExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition;

import java.util.ArrayList;
import java.util.List;

import static gr.dorbeno.sfa.utils.StringExtKt.getBool;
import static gr.dorbeno.sfa.utils.StringExtKt.isNullOrBlank;
import static gr.dorbeno.sfa.utils.StringExtKt.toExpression;

public class ContextAction implements Parcelable {

    public int id;
    public String title;
    public String command;
    public int copies;
    public String icon;
    /**
     * Final and filled in place, so the Parcel constructor and copy() append to it rather than
     * reassign it.
     */
    public final ArrayList<PassedParamForCommand> params = new ArrayList<>();
    public String actionName;

    /**
     * The raw text behind visible; a leading "@" or surrounding "#" marks it for evaluation by
     * resolveVariables or calculatedVisibility.
     */
    public String visibleStr;
    public boolean visible;
    public boolean requiredSave;

    public String enabledStr;
    public boolean enabled;
    public boolean autoShow;
    public boolean sendOnSave = false;
    public boolean ignoreContextRow = false;

    public String commandType;

    public final ArrayList<ContextAction> subActions = new ArrayList<>();

    public SelectorsGroupDefinition exception;

    public final ArrayList<VariableDefinition> variables = new ArrayList<>();

    public byte showOn;

    public boolean hideOnMultiSelection;
    public boolean noHistory;
    public boolean iconAndText;

    public String pickingTarget;
    public String voice;
    public final List<ViewEntity> entities = new ArrayList<>();

    /**
     * Each constant is a distinct power of two from 1 to 64, so several can be combined in one
     * byte with bitwise OR and tested with AND.
     */
    public static final byte DELIVERABLE = 64;
    public static final byte LOCAL_SAVED = 32;
    public static final byte SENT = 16;
    public static final byte SAVED = 8;
    public static final byte PENDING = 4;
    public static final byte CALCULATED = 2;
    public static final byte OPEN = 1;

    public ContextAction() {
    }

    /**
     * Must read every field in the same order and with the same type as writeToParcel writes it;
     * any mismatch shifts all later reads.
     */
    protected ContextAction(Parcel in) {
        id = in.readInt();
        title = in.readString();
        command = in.readString();
        copies = in.readInt();
        icon = in.readString();
        // The result is appended because the field is final; the null check leaves the list empty
        // if nothing usable comes back.
        final ArrayList<PassedParamForCommand> paramsList = in.createTypedArrayList(PassedParamForCommand.CREATOR);
        if (paramsList != null) {
            params.addAll(paramsList);
        }

        actionName = in.readString();

        visibleStr = in.readString();
        // Booleans travel as a single byte, 1 or 0, as written by writeToParcel.
        visible = in.readByte() != 0;
        requiredSave = in.readByte() != 0;

        enabledStr = in.readString();
        enabled = in.readByte() != 0;
        autoShow = in.readByte() != 0;
        // Testing == 1 gives the same result as != 0 here, because the writer only ever emits 1 or
        // 0.
        sendOnSave = in.readByte() == 1;
        ignoreContextRow = in.readByte() == 1;

        commandType = in.readString();

        // Sub-actions are nested ContextActions, restored recursively through this class's own
        // CREATOR.
        final ArrayList<ContextAction> subCommandsList = in.createTypedArrayList(ContextAction.CREATOR);
        if (subCommandsList != null) {
            subActions.addAll(subCommandsList);
        }
        // readParcelable needs a class loader that can see SelectorsGroupDefinition; a null
        // written by writeParcelable reads back as null.
        exception = in.readParcelable(SelectorsGroupDefinition.class.getClassLoader());

        final ArrayList<VariableDefinition> varList = in.createTypedArrayList(VariableDefinition.CREATOR);
        if (varList != null) {
            variables.addAll(varList);
        }
        showOn = in.readByte();
        hideOnMultiSelection = in.readByte() != 0;
        noHistory = in.readByte() != 0;
        iconAndText = in.readByte() != 0;

        pickingTarget = in.readString();
        voice = in.readString();

        final ArrayList<ViewEntity> entityList = in.createTypedArrayList(ViewEntity.CREATOR);
        if (entityList != null) {
            entities.addAll(entityList);
        }
    }

    public static final Creator<ContextAction> CREATOR = new Creator<ContextAction>() {
        @Override
        public ContextAction createFromParcel(Parcel in) {
            return new ContextAction(in);
        }

        @Override
        public ContextAction[] newArray(int size) {
            return new ContextAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format that the Parcel constructor reads back. A new field
        // must be added at the same position on both sides.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(command);
        dest.writeInt(copies);
        dest.writeString(icon);
        dest.writeTypedList(params);

        dest.writeString(actionName);

        dest.writeString(visibleStr);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (requiredSave ? 1 : 0));

        dest.writeString(enabledStr);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (autoShow ? 1 : 0));
        dest.writeByte((byte) (sendOnSave ? 1 : 0));
        dest.writeByte((byte) (ignoreContextRow ? 1 : 0));

        dest.writeString(commandType);

        dest.writeTypedList(subActions);
        dest.writeParcelable(exception, flags);
        dest.writeTypedList(variables);
        dest.writeByte(showOn);
        dest.writeByte((byte) (hideOnMultiSelection ? 1 : 0));
        dest.writeByte((byte) (noHistory ? 1 : 0));
        dest.writeByte((byte) (iconAndText ? 1 : 0));

        dest.writeString(pickingTarget);
        dest.writeString(voice);

        dest.writeTypedList(entities);
    }

    @Nullable
    public PassedParamForCommand get(String key) {
        for (final PassedParamForCommand pp : params) {
            if (pp.name.equals(key)) {
                return pp;
            }
        }
        return null;
    }

    /**
     * Overwrites the value of the first parameter with this exact name, otherwise appends a new
     * one, so set itself never creates a duplicate name.
     */
    public void set(String key, String value) {
        for (final PassedParamForCommand pp : params) {
            if (pp.name.equals(key)) {
                pp.value = value;
                return;
            }
        }
        params.add(new PassedParamForCommand(key, value));
    }

    @Nullable
    public String getParamValue(final String searchFor) {
        for (final PassedParamForCommand param : params) {
            if (param.name.equalsIgnoreCase(searchFor)) {
                return param.value;
            }
        }
        return null;
    }

    public void resolveVariables(CursorRow row) {
        // Defaults executeCommand to true, so the command and parameters are resolved as well.
        resolveVariables(row, true);
    }

    public void resolveVariables(CursorRow row, Boolean executeCommand) {

        final VariableResolver resolver = new VariableResolver(variables);

        if ((!isNullOrBlank(title)) && title.startsWith("@")) {
            title = resolver.resolve(title.substring(1), row);
        }

        if ((!isNullOrBlank(visibleStr)) && visibleStr.startsWith("@")) {
            final String val = resolver.resolve(visibleStr.substring(1), row);

            if (!isNullOrBlank(val)) {
                visible = getBool(val);
            }
        }

        if ((!isNullOrBlank(enabledStr)) && enabledStr.startsWith("@")) {
            final String val = resolver.resolve(enabledStr.substring(1), row);

            if (!isNullOrBlank(val)) {
                enabled = getBool(val);
            }
        }

        // When false, only title, visible and enabled are resolved; command and parameter values
        // keep their "@" text.
        if (executeCommand) {
            if ((!isNullOrBlank(command))) {
                if (command.startsWith("@")) {
                    command = resolver.resolve(command.substring(1), row);
                }
            }
            for (final PassedParamForCommand param : params) {
                if (!isNullOrBlank(param.value)) {
                    if (param.value.startsWith("@")) {
                        final String val = resolver.resolve(
                                param.value.substring(1), row);

                        // The data binding is evaluated on the full value, "@" included, and is
                        // used only when the variable resolver returns null.
                        final String binding = DataBindingResolver.resolve(param.value, new RowColumnBrowser(row));

                        if (val != null) {
                            param.value = val;
                        } else {
                            param.value = binding;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a visibleStr wrapped in "#" on both ends is converted by toExpression and evaluated
     * against the row's columns. Anything else returns the stored visible flag. The result is
     * never written back to visible.
     */
    public boolean calculatedVisibility(CursorRow row) {
        if ((visibleStr != null) && visibleStr.startsWith("#") && visibleStr.endsWith("#")) {
            return getBool(DataBindingResolver.resolve(toExpression(visibleStr), new RowColumnBrowser(row)));
        }
        return visible;
    }

    /**
     * The first entity counts as the main one; with no entities the result is null.
     */
    public ViewEntity mainEntity() {
        if (!entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

    /**
     * Sub-actions and entities are copied through their own copy(), and params through
     * CollectionExtKt.copy. The variables list is new but holds the same VariableDefinition
     * objects, and exception is the same object as in the original.
     */
    public ContextAction copy() {
        final ContextAction result = new ContextAction();
        result.id = id;
        result.title = title;
        result.command = command;
        result.copies = copies;
        result.icon = icon;
        result.params.addAll(CollectionExtKt.copy(params));
        result.actionName = actionName;
        result.visibleStr = visibleStr;
        result.visible = visible;
        result.requiredSave = requiredSave;
        result.enabledStr = enabledStr;
        result.enabled = enabled;
        result.autoShow = autoShow;
        result.sendOnSave = sendOnSave;
        result.ignoreContextRow = ignoreContextRow;
        result.commandType = commandType;
        result.subActions.clear();
        for (final ContextAction subCommand : subActions) {
            result.subActions.add(subCommand.copy());
        }
        result.showOn = showOn;
        result.hideOnMultiSelection = hideOnMultiSelection;
        result.noHistory = noHistory;
        result.iconAndText = iconAndText;
        result.pickingTarget = pickingTarget;
        result.voice = voice;
        result.entities.clear();
        for (final ViewEntity entity : entities) {
            result.entities.add(entity.copy());
        }
        result.exception = exception;
        result.variables.clear();
        result.variables.addAll(variables);
        return result;
    }

    /**
     * Filters on the stored visible field, not calculatedVisibility. It returns a new list holding
     * the same sub-action objects.
     */
    public ArrayList<ContextAction> getVisibleSubActions() {
        final ArrayList<ContextAction> resultCommands = new ArrayList<>();
        for (final ContextAction command : subActions) {
            if (command.visible) {

                resultCommands.add(command);
            }
        }
        return resultCommands;
    }
}
