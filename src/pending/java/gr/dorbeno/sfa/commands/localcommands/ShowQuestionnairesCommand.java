package gr.dorbeno.sfa.commands.localcommands;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.questionnaires.QuestionnaireScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

/**
 * Menu command that creates an intent that uses the {@see QuestionnaireScreen} activity screen handler.
 */
public class ShowQuestionnairesCommand extends AppCommand {

    /**
     * Opens the questionnaire screen; noReturn keeps it out of the back stack.
     */
    @Override
    public void execute(AppCompatActivity parent, ArrayList<PassedParamForCommand> paramsPassed, CursorRow clickedRow, boolean noReturn) {
        super.execute(parent, paramsPassed, clickedRow, noReturn);
        Intent intent = new Intent(parent, QuestionnaireScreen.class);
        // With NO_HISTORY the screen finishes when left, so navigating back skips it.
        if (noReturn)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        parent.startActivity(intent);

    }
}
