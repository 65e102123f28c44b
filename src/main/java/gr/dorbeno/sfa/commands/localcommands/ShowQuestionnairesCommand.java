/*
 * Menu command that starts the QuestionnaireScreen activity from the calling activity once the
 * base execute has run. It also follows the Parcelable contract, so it can be written to and
 * rebuilt from a Parcel through writeToParcel, the Parcel constructor and CREATOR.
 */
package gr.dorbeno.sfa.commands.localcommands;

import android.content.Intent;
import android.os.Parcel;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.questionnaires.QuestionnaireScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

/**
 * Menu command that creates an intent that uses the {@see QuestionnaireScreen} activity screen handler.
 */
public class ShowQuestionnairesCommand extends AppCommand {

    public ShowQuestionnairesCommand(String path) {
        super(path);
    }

    protected ShowQuestionnairesCommand(Parcel in) {
        super(in);
    }

    @Override
    public void execute(AppCompatActivity parent, ArrayList<PassedParamForCommand> paramsPassed, CursorRow clickedRow, boolean noReturn, DataRepository dataRepository, Integer requestCode) {
        // The inherited execute must finish before the questionnaire screen is launched.
        super.execute(parent, paramsPassed, clickedRow, noReturn, dataRepository, requestCode);
        Intent intent = new Intent(parent, QuestionnaireScreen.class);
        // When noReturn is set, the questionnaire screen is not kept in history; setFlags replaces
        // any earlier flags on the intent.
        if (noReturn)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        parent.startActivity(intent);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel holds only what writeParcel writes, so it stays in step with the Parcel
        // constructor.
        writeParcel(dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required public static field that Android uses to recreate this command from a Parcel.
     */
    public static final Creator<ShowQuestionnairesCommand> CREATOR = new Creator<ShowQuestionnairesCommand>() {
        @Override
        public ShowQuestionnairesCommand createFromParcel(Parcel in) {
            return new ShowQuestionnairesCommand(in);
        }

        @Override
        public ShowQuestionnairesCommand[] newArray(int size) {
            return new ShowQuestionnairesCommand[size];
        }
    };
}
