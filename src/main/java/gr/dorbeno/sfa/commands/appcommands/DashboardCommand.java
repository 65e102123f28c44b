/*
 * Carries the settings for a dashboard screen as a Parcelable command: a title, entity type,
 * layout, an optional view entity, and lists of dashboard items, context actions and name/value
 * attributes. Items are appended one at a time through addDashboardItem. Actions and attributes
 * are replaced as whole lists, and getAttribute and getAction look entries up by name. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, after the superclass
 * part, so both must change together.
 */
package gr.dorbeno.sfa.commands.appcommands;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.ArrayList;

public class DashboardCommand extends AppCommand {
    public final static String TAG = "DashboardCommand";

    public String title;
    public ViewEntity entityParam;
    public String entityType;
    public String layout;

    /**
     * Final and created empty by the name constructor, so addDashboardItem can always append; only
     * the Parcel constructor puts a different list here.
     */
    private final ArrayList<DashboardItem> mDashboardItems;
    private ArrayList<ContextAction> mActions;
    private ArrayList<CommandAttribute> mAttributes;

    public DashboardCommand(String name) {
        super(name);
        mDashboardItems = new ArrayList<>();
    }

    protected DashboardCommand(Parcel in) {
        super(in);
        // Reads must mirror writeToParcel: three typed lists, then entityType, title, entityParam
        // and layout. Any reordering shifts every later value.
        mDashboardItems = in.createTypedArrayList(DashboardItem.CREATOR);
        mActions = in.createTypedArrayList(ContextAction.CREATOR);
        mAttributes = in.createTypedArrayList(CommandAttribute.CREATOR);
        this.entityType = in.readString();
        this.title = in.readString();
        this.entityParam = in.readParcelable(ViewEntity.class.getClassLoader());
        this.layout = in.readString();
    }

    public static final Parcelable.Creator<DashboardCommand> CREATOR = new Parcelable.Creator<DashboardCommand>() {
        @Override
        public DashboardCommand createFromParcel(Parcel in) {
            return new DashboardCommand(in);
        }

        @Override
        public DashboardCommand[] newArray(int size) {
            return new DashboardCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, so that super(in) finds them at the start of the Parcel.
        writeParcel(dest);
        dest.writeTypedList(mDashboardItems);
        dest.writeTypedList(mActions);
        dest.writeTypedList(mAttributes);
        dest.writeString(this.entityType);
        dest.writeString(this.title);
        dest.writeParcelable(this.entityParam, flags);
        dest.writeString(this.layout);
    }

    public void setActions(ArrayList<ContextAction> actions) {
        mActions = actions;
    }

    public ArrayList<ContextAction> getActions() {
        return mActions;
    }

    public void addDashboardItem(DashboardItem item) {
        mDashboardItems.add(item);
    }

    /**
     * Returns collection of {@link DashboardItem}s
     */
    public ArrayList<DashboardItem> getItems() {
        return mDashboardItems;
    }

    public void setAttributes(ArrayList<CommandAttribute> commandAttributes) {
        mAttributes = commandAttributes;
    }

    /**
     * Matches names ignoring case and returns the value of the first match, so of two attributes
     * named "Color" and "color" only the earlier one is found; returns null when no name matches.
     */
    public String getAttribute(String name) {
        for (CommandAttribute att : mAttributes) {
            if (att.name.equalsIgnoreCase(name)) {
                return att.value;
            }
        }
        return null;
    }

    /**
     * Unlike getAttribute, matching here is case-sensitive and null entries in the list are
     * skipped; a null or blank name returns null before any scan.
     */
    public ContextAction getAction(String action) {
        if (StringExtKt.isNullOrBlank(action)) {
            return null;
        }
        for (ContextAction a : mActions) {
            if (a != null && action.equals(a.actionName)) {
                return a;
            }
        }
        return null;
    }
}
