/*
 * Describes a document screen to open, with its title, layout, type, document and customer ids,
 * command paths and context actions, and carries itself through a Parcel. Executing it builds an
 * Intent for DocumentScreen that holds this command plus the optional context row data and passed
 * parameters. It then starts that Intent plainly or for a result. When prepareIntent refuses to
 * build an Intent, execute returns without starting anything.
 */
package gr.dorbeno.sfa.commands.appcommands;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;

import java.util.ArrayList;

public class NewDocumentCommand extends AppCommand {
    public final static String TAG = "NewDocumentCommand";

    public String title;
    public String layout;
    public String type;
    public String documentID;
    public String detailsCommandPath;
    public int initialDataID;
    public String customerID;
    public String listCommandPath;
    public boolean isNew;

    private ArrayList<ContextAction> mActions;

    public NewDocumentCommand(String name) {
        super(name);
        mActions = new ArrayList<>();
    }

    /**
     * Read order follows writeToParcel exactly: the actions list sits between detailsCommandPath
     * and customerID, and initialDataID comes last. Changing one side alone misreads every later
     * field.
     */
    protected NewDocumentCommand(Parcel in) {
        super(in);
        title = in.readString();
        layout = in.readString();
        type = in.readString();
        documentID = in.readString();
        detailsCommandPath = in.readString();
        mActions = in.createTypedArrayList(ContextAction.CREATOR);
        customerID = in.readString();
        listCommandPath = in.readString();
        isNew = in.readByte() != 0;
        initialDataID = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeParcel(dest);
        dest.writeString(title);
        dest.writeString(layout);
        dest.writeString(type);
        dest.writeString(documentID);
        dest.writeString(detailsCommandPath);
        dest.writeTypedList(mActions);
        dest.writeString(customerID);
        dest.writeString(listCommandPath);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeInt(initialDataID);
    }

    @Override
    public void execute(AppCompatActivity parent, ArrayList<PassedParamForCommand> params, CursorRow contextRow, boolean isNewTask, DataRepository dataRepository) {
        // A null callerAction selects startActivity in the overload below.
        execute(parent, params, contextRow, isNewTask, dataRepository, null);
    }

    @Override
    public void execute(AppCompatActivity screen,
                        ArrayList<PassedParamForCommand> params,
                        CursorRow contextRow, boolean isNewTask,
                        DataRepository dataRepository,
                        Integer callerAction) {
        Intent intent = prepareIntent(screen, params, contextRow, isNewTask);
        // Null means the merchandising check in prepareIntent blocked the document, so no screen
        // opens and the caller gets no callback.
        if (intent == null) {
            return;
        }
        if (callerAction != null) {
            screen.startActivityForResult(intent, callerAction);
        } else {
            screen.startActivity(intent);
        }
    }

    private Intent prepareIntent(Context context, ArrayList<PassedParamForCommand> params, CursorRow contextRow, boolean isNewTask) {
        // Merchandising documents are only opened when allowed by the "@allowMerch" binding
        if (this.type.equalsIgnoreCase("merchandising") &&
                !"1".equals(DataBindingResolver.resolve("@allowMerch"))) {
            return null;
        }

        Intent intent = new Intent(context, DocumentScreen.class);
        intent.putExtra("PARAM_DOCUMENT_COMMAND", this);
        // Context row data and passed parameters are attached only when present, so DocumentScreen
        // has to cope with either extra being absent.
        if (contextRow != null) {
            intent.putExtra("PARAM_CONTEXT_ROW", contextRow.getData());
        }
        if (params != null) {
            intent.putExtra("PARAM_PASSED_PARAMS", params);
        }
        if (isNewTask) {
            // setFlags replaces any flags on the Intent rather than adding to them; this new
            // Intent has none yet, so it ends up with just FLAG_ACTIVITY_NO_HISTORY.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        return intent;
    }

    public ArrayList<ContextAction> getActions() {
        return mActions;
    }

    public void setActions(ArrayList<ContextAction> actions) {
        mActions = actions;
    }

    public static final Parcelable.Creator<NewDocumentCommand> CREATOR = new Parcelable.Creator<NewDocumentCommand>() {
        @Override
        public NewDocumentCommand createFromParcel(Parcel in) {
            return new NewDocumentCommand(in);
        }

        @Override
        public NewDocumentCommand[] newArray(int size) {
            return new NewDocumentCommand[size];
        }
    };
}
