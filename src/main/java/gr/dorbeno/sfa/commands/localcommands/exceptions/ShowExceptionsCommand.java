/*
 * Menu command that launches the ExceptionsScreen activity from whichever activity executes it. It
 * first delegates to the base execute, and it implements Parcelable so the same command object can
 * be restored from a Parcel through CREATOR.
 */
package gr.dorbeno.sfa.commands.localcommands.exceptions;

import android.content.Intent;
import android.os.Parcel;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.exceptions.ExceptionsScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

/**
 * Menu command that creates an intent that uses the {@see ExceptionsScreen} activity screen handler.
 */
public class ShowExceptionsCommand extends AppCommand {

    public ShowExceptionsCommand(String path) {
        super(path);
    }

    protected ShowExceptionsCommand(Parcel in) {
        super(in);
    }

    @Override
    public void execute(AppCompatActivity parent, ArrayList<PassedParamForCommand> paramsPassed, CursorRow clickedRow, boolean noReturn, DataRepository dataRepository, Integer requestCode) {
        // Base execute runs before anything else, with the unchanged arguments.
        super.execute(parent, paramsPassed, clickedRow, noReturn, dataRepository, requestCode);

        Intent intent = new Intent(parent, ExceptionsScreen.class);
        // noReturn marks the exceptions screen as no-history, so it drops out of the back stack
        // when the user leaves it.
        if (noReturn) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        parent.startActivity(intent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serialisation is left to the inherited writeParcel; the flags value is not used.
        writeParcel(dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this CREATOR to unparcel the command, and it passes the Parcel to the
     * protected constructor.
     */
    public static final Creator<ShowExceptionsCommand> CREATOR = new Creator<ShowExceptionsCommand>() {
        @Override
        public ShowExceptionsCommand createFromParcel(Parcel in) {
            return new ShowExceptionsCommand(in);
        }

        @Override
        public ShowExceptionsCommand[] newArray(int size) {
            return new ShowExceptionsCommand[size];
        }
    };
}
