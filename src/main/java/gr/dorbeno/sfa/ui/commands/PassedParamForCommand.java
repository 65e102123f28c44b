/*
 * Carries one named parameter, with a value and optional text, to a command. It is Parcelable so
 * it can travel inside Android bundles and intents, and its PARAM_ constants are the names callers
 * use.
 */
package gr.dorbeno.sfa.ui.commands;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.interfaces.CanBeCloned;

public class PassedParamForCommand implements Parcelable, CanBeCloned {

    public String name;
    public String value;
    public String text;

    public static final String PARAM_LIST_HEADER = "listHeader";
    public static final String PARAM_SEND_KEY = "sendKey";
    public static final String PARAM_CLOSE_ON_SUCCESS = "closeOnSuccess";
    public static final String PARAM_CLEAR_ON_SUCCESS = "clearOnSuccess";
    public static final String PARAM_OPEN_AFTER = "openAfter";
    public static final String PARAM_OPEN_AFTER_PARAMETER = "openAfter_";
    public static final String PARAM_SUCCESS_RESULT = "successResult";

    public PassedParamForCommand() {
    }

    /**
     * Leaves text null; only name and value are set here.
     */
    public PassedParamForCommand(String name, String value) {
        this();
        this.name = name;
        this.value = value;
    }

    /**
     * Reads name, value and text in the exact order writeToParcel writes them; changing the order
     * in one method without the other would swap fields on restore.
     */
    protected PassedParamForCommand(Parcel in) {
        name = in.readString();
        value = in.readString();
        text = in.readString();
    }

    public static final Creator<PassedParamForCommand> CREATOR = new Creator<PassedParamForCommand>() {
        @Override
        public PassedParamForCommand createFromParcel(Parcel in) {
            return new PassedParamForCommand(in);
        }

        @Override
        public PassedParamForCommand[] newArray(int size) {
            return new PassedParamForCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(text);
    }

    @Override
    public Object getClone() {
        // Returns a new instance holding the same three string references, so changing a field on
        // the clone leaves the source unchanged.
        final PassedParamForCommand clone = new PassedParamForCommand();
        clone.name=this.name;
        clone.value=this.value;
        clone.text=this.text;
        return clone;
    }
}
