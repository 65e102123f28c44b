/*
 * Describes a flow chart screen as an app command and opens it. A constructor or a Parcel rebuild
 * gathers the title, view entities, edge, config, node info and context actions. execute then
 * hands the command itself to FlowChartActivity through an Intent. Parceling lets the whole
 * command travel inside that Intent, with the base AppCommand fields written and read before this
 * class's own fields.
 */
package gr.dorbeno.sfa.commands.appcommands.charts;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.activities.flowchart.FlowChartActivity;
import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FlowChartCommand extends AppCommand {
    public final String title;
    public final List<ViewEntity> entities;
    public final FlowChartEdge edge;
    public final FlowChartConfig config;
    public final FlowChartNodeInfo nodeInfo;
    public final List<ContextAction> actions;

    public FlowChartCommand(String name,
                            String title,
                            List<ViewEntity> entities,
                            FlowChartEdge edge,
                            FlowChartConfig config,
                            FlowChartNodeInfo nodeInfo,
                            List<ContextAction> actions) {
        super(name);
        this.title = title;
        this.entities = entities;
        this.edge = edge;
        this.config = config;
        this.nodeInfo = nodeInfo;
        this.actions = actions;
    }

    /**
     * super(in) must run first because writeToParcel writes the base fields through writeParcel
     * before the title; every later read follows the write order exactly.
     */
    public FlowChartCommand(Parcel in) {
        super(in);
        title = in.readString();
        // createTypedArrayList returns null when a null list was written, so a command parceled
        // with null entities or actions fails here with a NullPointerException instead of later.
        entities = Objects.requireNonNull(in.createTypedArrayList(ViewEntity.CREATOR));
        edge = in.readParcelable(FlowChartEdge.class.getClassLoader());
        config = in.readParcelable(FlowChartConfig.class.getClassLoader());
        nodeInfo = in.readParcelable(FlowChartNodeInfo.class.getClassLoader());
        actions = Objects.requireNonNull(in.createTypedArrayList(ContextAction.CREATOR));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeParcel(dest);
        dest.writeString(title);
        dest.writeTypedList(entities);
        dest.writeParcelable(edge, flags);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(nodeInfo, flags);
        dest.writeTypedList(actions);
    }

    @Override
    public void execute(@NonNull AppCompatActivity activity, @Nullable ArrayList<PassedParamForCommand> params,
                        @Nullable CursorRow row, boolean noHistory, @Nullable DataRepository data) {
        // Delegates with a null request code, so both overloads start the activity the same way.
        execute(activity, params, row, noHistory, data, null);
    }

    @Override
    public void execute(@NonNull AppCompatActivity activity, @Nullable ArrayList<PassedParamForCommand> params,
                        @Nullable CursorRow row, boolean noHistory, @Nullable DataRepository data,
                        @Nullable Integer requestCode) {
        Intent intent = FlowChartActivity.newInstance(activity, this);
        // setFlags replaces any flags already on the intent, so with noHistory only
        // FLAG_ACTIVITY_NO_HISTORY is set and the flow chart activity is not kept in the back
        // stack once the user leaves it.
        if (noHistory) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        activity.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FlowChartCommand> CREATOR = new Creator<FlowChartCommand>() {
        @Override
        public FlowChartCommand createFromParcel(Parcel in) {
            return new FlowChartCommand(in);
        }

        @Override
        public FlowChartCommand[] newArray(int size) {
            return new FlowChartCommand[size];
        }
    };
}
