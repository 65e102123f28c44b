/*
 * Holds the id, type, title and file path of a subview in a detail command. It is built from
 * either a DOM node or an XmlPullUtils reader and passed between components as a Parcelable.
 */
package gr.dorbeno.sfa.commands.appcommands.components;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.XmlUtils;

import org.w3c.dom.Node;

public class DetailCommandSubview implements Parcelable {
    public String id;
    public String type;
    public String title;
    public String filePath;

    public DetailCommandSubview() {
    }

    /**
     * The DOM path reads the same four attributes as the pull-parser path; filePath comes from the
     * attribute named file in both.
     */
    public DetailCommandSubview(Node currentNode) {
        final XmlUtils xmlUtils = new XmlUtils();
        id = xmlUtils.getAttr(currentNode, "id");
        type = xmlUtils.getAttr(currentNode, "type");
        title = xmlUtils.getAttr(currentNode, "title");
        filePath = xmlUtils.getAttr(currentNode, "file");
    }

    /**
     * Uses the reader's current element, so it must be on the subview element when called.
     */
    public DetailCommandSubview(XmlPullUtils xmlUtils) {
        id = xmlUtils.getAttributeValue("id");
        type = xmlUtils.getAttributeValue("type");
        title = xmlUtils.getAttributeValue("title");
        filePath = xmlUtils.getAttributeValue("file");
    }

    /**
     * Read order matches writeToParcel: id, type, title, filePath.
     */
    protected DetailCommandSubview(Parcel in) {
        id = in.readString();
        type = in.readString();
        title = in.readString();
        filePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DetailCommandSubview> CREATOR = new Creator<DetailCommandSubview>() {
        @Override
        public DetailCommandSubview createFromParcel(Parcel in) {
            return new DetailCommandSubview(in);
        }

        @Override
        public DetailCommandSubview[] newArray(int size) {
            return new DetailCommandSubview[size];
        }
    };
}
