/*
 * Menu command that opens the CallLogScreen activity on top of the activity that runs it. It is
 * Parcelable: the Parcel constructor, writeToParcel and CREATOR rebuild it from the state that the
 * base class reads and writes.
 */
package gr.dorbeno.sfa.commands.localcommands;

import android.content.Intent;
import android.os.Parcel;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.main.CallLogScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

/**
 * This command creates an intent that opens {@see CallLogScreen} activity
 */
public class ShowDeviceCallLogCommand extends AppCommand {

    public ShowDeviceCallLogCommand(String path) {
        super(path);
    }

    protected ShowDeviceCallLogCommand(Parcel in) {
        super(in);
    }

    @Override
    public void execute(AppCompatActivity parent, ArrayList<PassedParamForCommand> paramsPassed, CursorRow clickedRow, boolean noReturn, DataRepository dataRepository, Integer requestCode) {
        // The base execute runs first with the same arguments, and the screen is started only
        // after it returns.
        super.execute(parent, paramsPassed, clickedRow, noReturn, dataRepository, requestCode);

        Intent intent = new Intent(parent, CallLogScreen.class);
        // With noReturn, the call log screen is kept out of the back stack, so navigating away
        // does not come back to it.
        if (noReturn)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        parent.startActivity(intent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the inherited writeParcel state is written and flags is ignored, which must match
        // what the Parcel constructor reads back.
        writeParcel(dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android unparcels instances through this public static CREATOR, which delegates to the
     * Parcel constructor.
     */
    public static final Creator<ShowDeviceCallLogCommand> CREATOR = new Creator<ShowDeviceCallLogCommand>() {
        @Override
        public ShowDeviceCallLogCommand createFromParcel(Parcel in) {
            return new ShowDeviceCallLogCommand(in);
        }

        @Override
        public ShowDeviceCallLogCommand[] newArray(int size) {
            return new ShowDeviceCallLogCommand[size];
        }
    };
}
