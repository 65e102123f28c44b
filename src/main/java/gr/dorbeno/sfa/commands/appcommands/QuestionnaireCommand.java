/*
 * Describes a questionnaire to open, with its title, type, command paths, activity id and context
 * actions, and passes itself through a Parcel. Executing it always starts QuestionnaireScreen with
 * this command and a context row. When no row is given, it builds one from the passed parameters.
 * Unlike the list and document commands, it ignores the callerAction argument, so the screen is
 * never started for a result.
 */
package gr.dorbeno.sfa.commands.appcommands;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.questionnaires.QuestionnaireScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

public class QuestionnaireCommand extends AppCommand {
    public final static String TAG = "QuestionnaireCommand";

    public String title;
    public String type;
    public String questionsCommandPath;
    public String questionnaireActivityId;
    public String detailsCommandPath;
    public boolean isNew;

    private ArrayList<ContextAction> mActions;

    public QuestionnaireCommand(String name) {
        super(name);
        mActions = new ArrayList<>();
    }

    protected QuestionnaireCommand(Parcel in) {
        // Reads detailsCommandPath before questionsCommandPath, which differs from the field
        // declaration order but matches writeToParcel; the two methods must keep the same
        // sequence.
        super(in);
        title = in.readString();
        type = in.readString();
        detailsCommandPath = in.readString();
        questionsCommandPath = in.readString();
        mActions = in.createTypedArrayList(ContextAction.CREATOR);
        questionnaireActivityId = in.readString();
        isNew = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeParcel(dest);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(detailsCommandPath);
        dest.writeString(questionsCommandPath);
        dest.writeTypedList(mActions);
        dest.writeString(questionnaireActivityId);
        dest.writeByte((byte) (isNew ? 1 : 0));
    }

    @Override
    public void execute(AppCompatActivity parent, ArrayList<PassedParamForCommand> params, CursorRow contextRow, boolean isNewTask, DataRepository dataRepository) {
        // Delegates with a null callerAction, which the overload below does not read anyway.
        execute(parent, params, contextRow, isNewTask, dataRepository, null);
    }

    @Override
    public void execute(AppCompatActivity screen,
                        ArrayList<PassedParamForCommand> params,
                        CursorRow contextRow, boolean isNewTask,
                        DataRepository dataRepository,
                        Integer callerAction) {
        Intent intent = new Intent(screen, QuestionnaireScreen.class);
        intent.putExtra("PARAM_COMMAND", this);
        if (contextRow == null) {
            // Without a context row, build one from the passed parameters
            contextRow = new CursorRow();
            for (PassedParamForCommand p : params) {
                // Each parameter becomes a column named after it, so params named "customerId" and
                // "date" give a row with those two columns.
                contextRow.put(p.name, p.value);
            }
        }
        intent.putExtra("PARAM_CONTEXT_ROW", contextRow.getData());
        // Parameters are attached only when the list has entries, while the context row, given or
        // built, is always attached.
        if (!params.isEmpty()) {
            intent.putExtra("PARAM_PASSED_PARAMS", params);
        }
        if (isNewTask) {
            // setFlags on the fresh Intent leaves FLAG_ACTIVITY_NO_HISTORY as its only flag, so
            // the questionnaire screen is not kept in the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        screen.startActivity(intent);
    }

    public static final Parcelable.Creator<QuestionnaireCommand> CREATOR = new Parcelable.Creator<QuestionnaireCommand>() {
        @Override
        public QuestionnaireCommand createFromParcel(Parcel in) {
            return new QuestionnaireCommand(in);
        }

        @Override
        public QuestionnaireCommand[] newArray(int size) {
            return new QuestionnaireCommand[size];
        }
    };

    public ArrayList<ContextAction> getActions() {
        return mActions;
    }

    public void setActions(ArrayList<ContextAction> actions) {
        mActions = actions;
    }
}
