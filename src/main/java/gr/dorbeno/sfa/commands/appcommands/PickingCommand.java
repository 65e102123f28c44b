/*
 * Command that holds an ordered list of pick screens. When executed, it runs the base command
 * logic and then dispatches the first screen's file path through CommandExecutor, with the same
 * parameters and context row. It is Parcelable, so the screens list travels with the command
 * between components. For that to work, the parcel constructor and writeToParcel must agree on
 * field order.
 */
package gr.dorbeno.sfa.commands.appcommands;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.components.PickScreenInfo;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

public class PickingCommand extends AppCommand {

    public static final String TAG = "PickingCommand";
    /**
     * Filled by PickingCommandParser with one entry per screen subView, in the order the subViews
     * appear.
     */
    public ArrayList<PickScreenInfo> screens = new ArrayList<>();

    public PickingCommand(String commandPath) {
        super(commandPath);
    }

    protected PickingCommand(Parcel in) {
        super(in);
        // Read after the base state, mirroring writeToParcel, where writeParcel comes first and
        // screens last. Changing the order on only one side garbles the parcel.
        screens = in.createTypedArrayList(PickScreenInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeParcel(dest);
        dest.writeTypedList(screens);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PickingCommand> CREATOR = new Parcelable.Creator<PickingCommand>() {
        @Override
        public PickingCommand createFromParcel(Parcel in) {
            return new PickingCommand(in);
        }

        @Override
        public PickingCommand[] newArray(int size) {
            return new PickingCommand[size];
        }
    };

    @Override
    public void execute(AppCompatActivity activity, ArrayList<PassedParamForCommand> passedParams, CursorRow contextRow, boolean refresh, DataRepository repository, Integer requestCode) {
        // The base execute completes before the screen command is dispatched.
        super.execute(activity, passedParams, contextRow, refresh, repository, requestCode);
        // Only the first screen is run; an empty screens list throws IndexOutOfBoundsException
        // here.
        CommandExecutor.executeCommand(activity, screens.get(0).filePath, passedParams, contextRow, null, refresh);
    }
}
