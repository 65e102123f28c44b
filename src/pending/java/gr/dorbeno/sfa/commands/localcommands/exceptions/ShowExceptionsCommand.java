package gr.dorbeno.sfa.commands.localcommands.exceptions;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.exceptions.ExceptionsScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

/**
 * Menu command that creates an intent that uses the {@see ExceptionsScreen} activity screen handler.
 */
public class ShowExceptionsCommand extends AppCommand {

    /**
     * Opens the exceptions screen; noReturn keeps it out of the back stack.
     */
    @Override
    public void execute(AppCompatActivity parent, ArrayList<PassedParamForCommand> paramsPassed, CursorRow clickedRow, boolean noReturn) {
        super.execute(parent, paramsPassed, clickedRow, noReturn);

        Intent intent = new Intent(parent, ExceptionsScreen.class);
        // NO_HISTORY finishes the screen once the user leaves, so it never reappears on Back.
        if (noReturn) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        parent.startActivity(intent);
    }
}
