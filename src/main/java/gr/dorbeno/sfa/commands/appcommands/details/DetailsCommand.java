/*
 * Describes a details screen as an AppCommand: an id, a title, a MultiViewEntity, a set of tabs of
 * several InformationTab kinds, and a list of context actions. Tabs are parcelled as (type int,
 * parcelable) pairs ending in a NONE sentinel, so the reader learns both how many tabs follow and
 * which class loader each needs. execute does not put this object in the Intent. It sends the
 * command's file path and the passed parameters to DetailsScreen.
 */
package gr.dorbeno.sfa.commands.appcommands.details;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.MultiViewEntity;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.appcommands.details.informations.DashboardTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.DetailsTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.InformationTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.ListTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.QuestionsTab;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.details.DetailsScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailsCommand extends AppCommand {

    public String id;

    /**
     * Kept in insertion order, which is also the parcel order; getAllTabs returns a sorted copy
     * instead.
     */
    private final List<InformationTab> tabs = new ArrayList<>();
    private ArrayList<ContextAction> mActions;

    public String title;

    public MultiViewEntity entity;

    /**
     * super(in) consumes the base-class data first, matching writeParcel at the start of
     * writeToParcel.
     */
    protected DetailsCommand(Parcel in) {
        super(in);
        id = in.readString();
        title = in.readString();
        entity = in.readParcelable(ViewEntity.class.getClassLoader());
        InformationTab.TabType value;
        // For example, two tabs arrive as DETAILS, its parcel, MAP, its parcel, then NONE. The
        // loop stops after reading NONE, which matches no case and reads no parcel.
        do {
            value = InformationTab.TabType.valueOf(in.readInt());
            switch (value) {
                case DETAILS:
                    tabs.add(in.readParcelable(DetailsTab.class.getClassLoader()));
                    break;

                case QUESTIONS:
                    tabs.add(in.readParcelable(QuestionsTab.class.getClassLoader()));
                    break;
                case MAP:
                    tabs.add(in.readParcelable(MapTab.class.getClassLoader()));
                    break;
                case LIST:
                    tabs.add(in.readParcelable(ListTab.class.getClassLoader()));
                    break;
                case DASHBOARD:
                    tabs.add(in.readParcelable(DashboardTab.class.getClassLoader()));
                    break;
            }
        } while (value != InformationTab.TabType.NONE);
        // The actions come after the sentinel, so they can only be read once the tab loop has
        // ended.
        mActions = in.createTypedArrayList(ContextAction.CREATOR);
    }

    public static final Parcelable.Creator<DetailsCommand> CREATOR = new Parcelable.Creator<DetailsCommand>() {
        @Override
        public DetailsCommand createFromParcel(Parcel in) {
            return new DetailsCommand(in);
        }

        @Override
        public DetailsCommand[] newArray(int size) {
            return new DetailsCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base-class fields go first so that the Parcel constructor's super(in) reads them back in
        // the same order.
        writeParcel(dest);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeParcelable(entity, flags);
        for (final InformationTab tab : tabs) {
            dest.writeInt(tab.getType().getValue());
            dest.writeParcelable(tab, flags);
        }
        // The sentinel tells the reading loop where the tab list ends; without it, the reader
        // would go on to decode the actions as tabs.
        dest.writeInt(InformationTab.TabType.NONE.getValue());
        dest.writeTypedList(mActions);
    }

    /**
     * Starts with no tabs, an empty action list and an empty entity; content is added later
     * through addTab and setActions.
     */
    public DetailsCommand(String filePath) {
        super(filePath);
        mActions = new ArrayList<>();
        entity = new MultiViewEntity();
    }

    /**
     * Sorts a copy by ascending seqNum and leaves the internal list untouched. Collections.sort is
     * stable, so tabs with equal seqNum keep their insertion order.
     */
    public List<InformationTab> getAllTabs() {

        final ArrayList<InformationTab> sortedTabs = new ArrayList<>(tabs);
        Collections.sort(sortedTabs, (first, second) -> first.seqNum - second.seqNum);

        return sortedTabs;
    }

    /**
     * Returns the live list, so changes made by callers are seen by this command and written when
     * it is parcelled.
     */
    public ArrayList<ContextAction> getActions() {
        return mActions;
    }

    public void setActions(ArrayList<ContextAction> actions) {
        mActions = actions;
    }

    public void addTab(InformationTab tab) {
        tabs.add(tab);
    }

    @Override
    public void execute(AppCompatActivity activity, ArrayList<PassedParamForCommand> passedParams, CursorRow contextRow, boolean noHistory, DataRepository repository) {
        execute(activity, passedParams, contextRow, noHistory, repository, null);
    }

    @Override
    public void execute(AppCompatActivity activity, ArrayList<PassedParamForCommand> passedParams, CursorRow contextRow, boolean noHistory, DataRepository repository, Integer requestCode) {
        final Intent intent = new Intent(activity, DetailsScreen.class);
        intent.putExtra("PARAM_DETAILS_COMMAND", getFilePath());
        intent.putExtra("PARAM_PASSED_PARAMS", passedParams);
        // setFlags replaces any flags already on the Intent; here it adds FLAG_ACTIVITY_NO_HISTORY
        // so the details screen is not kept in the back stack.
        if (noHistory) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        activity.startActivity(intent);
    }
}
