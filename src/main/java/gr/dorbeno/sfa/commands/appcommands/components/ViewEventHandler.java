/*
 * Binds an event name on a named view to a command string. The values are read from the attributes
 * of a DOM node, and the handler is passed between components as a Parcelable.
 */
package gr.dorbeno.sfa.commands.appcommands.components;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.XmlUtils;

import org.w3c.dom.Node;

public class ViewEventHandler implements Parcelable {
    public String name;
    public String eventName;
    public String command;

    public ViewEventHandler() {
    }

    public ViewEventHandler(Node node) {
        XmlUtils xmlUtils = new XmlUtils();
        name = xmlUtils.getAttr(node, "name");
        eventName = xmlUtils.getAttr(node, "eventName");
        // The command comes from the XML attribute execute; the field name differs from the
        // attribute name.
        command = xmlUtils.getAttr(node, "execute");
    }

    /**
     * Reads name, eventName and command in the order writeToParcel writes them.
     */
    protected ViewEventHandler(Parcel in) {
        name = in.readString();
        eventName = in.readString();
        command = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(eventName);
        dest.writeString(command);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ViewEventHandler> CREATOR = new Creator<ViewEventHandler>() {
        @Override
        public ViewEventHandler createFromParcel(Parcel in) {
            return new ViewEventHandler(in);
        }

        @Override
        public ViewEventHandler[] newArray(int size) {
            return new ViewEventHandler[size];
        }
    };
}
