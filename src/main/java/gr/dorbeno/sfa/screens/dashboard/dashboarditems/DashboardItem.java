/*
 * Holds one dashboard entry's settings as strings. It is built from a DOM element, from a
 * pull-parser reader, or from a parcel, and passed between Android components as a Parcelable.
 * Both XML constructors read the same attribute names. Only the reader-based one also reads
 * visible and parses the nested context actions. The parcel constructor reads fields in exactly
 * the order writeToParcel writes them, ending with the typed action list, so the two methods must
 * always change together.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.parsers.ActionsParser;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class DashboardItem implements Parcelable {
    public String id;
    public String type;
    /**
     * Set only by the reader-based constructor and the parcel; it stays null for items built from
     * a DOM node.
     */
    public String visible;
    public String title;
    /**
     * Used by DetailsDashboardView as the definition passed to DetailsViewFragment.newInstance.
     */
    public String filePath;
    /**
     * Name of an action on the owning command; GenericActionDashboardView resolves it through
     * DashboardCommand.getAction.
     */
    public String action;
    public String dashboardLocation;

    public String latitude;
    public String longitude;

    public String contactId;
    public String chartQuery;
    public String xDisplayColumn;
    public String xTargetColumn;
    public String filterColumn;
    public String groupByColumn;
    public String yColumn;
    public String chartType;
    /** The id of the item whose selection this item follows, if any. */
    public String bindingParent;

    /**
     * Context actions nested under this item. It is null unless the reader-based constructor
     * parsed them or a parcel carried a list.
     */
    private ArrayList<ContextAction> mCommandActions;

    public DashboardItem() {
    }

    /**
     * Each string is read positionally, so moving one line here or in writeToParcel shifts every
     * later value into the wrong field.
     */
    protected DashboardItem(Parcel in) {
        id = in.readString();
        type = in.readString();
        visible = in.readString();
        title = in.readString();
        filePath = in.readString();
        action = in.readString();
        dashboardLocation = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        contactId = in.readString();
        chartQuery = in.readString();
        xDisplayColumn = in.readString();
        xTargetColumn = in.readString();
        filterColumn = in.readString();
        groupByColumn = in.readString();
        yColumn = in.readString();
        chartType = in.readString();
        bindingParent = in.readString();
        // A list that was null when written comes back null, so getSubActions can still return
        // null after a round trip.
        mCommandActions = in.createTypedArrayList(ContextAction.CREATOR);
    }

    public static final Creator<DashboardItem> CREATOR = new Creator<DashboardItem>() {
        @Override
        public DashboardItem createFromParcel(Parcel in) {
            return new DashboardItem(in);
        }

        @Override
        public DashboardItem[] newArray(int size) {
            return new DashboardItem[size];
        }
    };

    /**
     * Returns the held list itself; callers get null for items built from a DOM node or whose
     * action parsing failed.
     */
    public ArrayList<ContextAction> getSubActions() {
        return this.mCommandActions;
    }

    /**
     * Leaves visible and the action list null; only attribute fields are filled.
     */
    public DashboardItem(Node node) {
        XmlUtils utils = new XmlUtils();
        id = utils.getAttr(node, "id");
        type = utils.getAttr(node, "type");
        title = utils.getAttr(node, "title");
        filePath = utils.getAttr(node, "file");
        action = utils.getAttr(node, "action");
        latitude = utils.getAttr(node, "latitude");
        longitude = utils.getAttr(node, "longitude");
        dashboardLocation = utils.getAttr(node, "dashboardLocation");
        // This attribute name starts with a capital letter, unlike every other one read here, in
        // both XML constructors.
        contactId = utils.getAttr(node, "ContactId");
        chartQuery = utils.getAttr(node, "chartQuery");
        xDisplayColumn = utils.getAttr(node, "xDisplayColumn");
        xTargetColumn = utils.getAttr(node, "xTargetColumn");
        yColumn = utils.getAttr(node, "yColumn");
        chartType = utils.getAttr(node, "chartType");
        filterColumn = utils.getAttr(node, "filterColumn");
        groupByColumn = utils.getAttr(node, "groupByColumn");
        bindingParent = utils.getAttr(node, "bindingParent");
    }

    /**
     * Reads all attributes first, then hands the same reader to parseActions for the nested
     * actions.
     */
    public DashboardItem(XmlPullUtils nodeXpu) {
        this.id = nodeXpu.getAttributeValue("id");
        this.type = nodeXpu.getAttributeValue("type");
        this.title = nodeXpu.getAttributeValue("title");
        this.filePath = nodeXpu.getAttributeValue("file");
        this.action = nodeXpu.getAttributeValue("action");
        this.latitude = nodeXpu.getAttributeValue("latitude");
        this.longitude = nodeXpu.getAttributeValue("longitude");
        this.dashboardLocation = nodeXpu.getAttributeValue("dashboardLocation");
        this.contactId = nodeXpu.getAttributeValue("ContactId");
        this.chartQuery = nodeXpu.getAttributeValue("chartQuery");
        this.xDisplayColumn = nodeXpu.getAttributeValue("xDisplayColumn");
        this.xTargetColumn = nodeXpu.getAttributeValue("xTargetColumn");
        this.yColumn = nodeXpu.getAttributeValue("yColumn");
        this.chartType = nodeXpu.getAttributeValue("chartType");
        this.filterColumn = nodeXpu.getAttributeValue("filterColumn");
        this.groupByColumn = nodeXpu.getAttributeValue("groupByColumn");
        this.bindingParent = nodeXpu.getAttributeValue("bindingParent");
        this.visible = nodeXpu.getAttributeValue("visible");
        // A parse failure is printed and swallowed, so the item keeps its attribute fields but
        // mCommandActions stays null.
        try {
            this.mCommandActions = ActionsParser.getInstance().parseActions(nodeXpu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are among the written values, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(visible);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeString(action);
        dest.writeString(dashboardLocation);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(contactId);
        dest.writeString(chartQuery);
        dest.writeString(xDisplayColumn);
        dest.writeString(xTargetColumn);
        dest.writeString(filterColumn);
        dest.writeString(groupByColumn);
        dest.writeString(yColumn);
        dest.writeString(chartType);
        dest.writeString(bindingParent);
        // Written last to match the parcel constructor, which reads the list after the final
        // string.
        dest.writeTypedList(mCommandActions);
    }
}
