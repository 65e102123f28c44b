/*
 * Turns a configured command into a three-step flow: execute resolves the key value and creates a
 * DynamicViewsHandler, getReportsList loads the report list behind a loading indicator,
 * showChooseReportDialog lets the user pick a report, and executeDynamicView opens
 * DynamicViewScreen for that report. The configuration fields travel through a Parcel, but
 * mHandler does not, so it exists only after execute has run.
 */
package gr.dorbeno.sfa.commands.appcommands.dynamicviews;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.appcommands.reports.ReportParam;
import gr.dorbeno.sfa.data.api.entities.DynamicViewReport;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.dynamicviews.DynamicViewScreen;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.loading.LoadingIndicator;
import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;
import gr.dorbeno.sfa.ui.views.combopicker.ComboPickerFragment;

import java.util.ArrayList;

public class DynamicViewsCommand extends AppCommand {

    /**
     * Android rebuilds the command from a Parcel through this creator, which hands off to the
     * Parcel constructor; newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<DynamicViewsCommand> CREATOR = new Parcelable.Creator<DynamicViewsCommand>() {
        @Override
        public DynamicViewsCommand createFromParcel(Parcel source) {
            return new DynamicViewsCommand(source);
        }

        @Override
        public DynamicViewsCommand[] newArray(int size) {
            return new DynamicViewsCommand[size];
        }
    };

    public String entityType;
    public String keyValue;
    public String apiRoot;
    public ViewEntity entityParam;
    /**
     * Created anew on each execute and never written to the parcel, so it is null on a restored
     * command until execute runs again.
     */
    private DynamicViewsHandler mHandler;

    private final ArrayList<ReportParam> mParams;
    private ArrayList<ContextAction> mActions = new ArrayList<>();

    public DynamicViewsCommand(String command) {
        super(command);
        mParams = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after the base data; adding or
     * reordering a field on one side only shifts every later value.
     */
    protected DynamicViewsCommand(Parcel in) {
        super(in);
        entityType = in.readString();
        keyValue = in.readString();
        apiRoot = in.readString();
        entityParam = in.readParcelable(ViewEntity.class.getClassLoader());
        mActions = in.createTypedArrayList(ContextAction.CREATOR);
        mParams = in.createTypedArrayList(ReportParam.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeParcel(dest);
        dest.writeString(entityType);
        dest.writeString(keyValue);
        dest.writeString(apiRoot);
        dest.writeParcelable(entityParam, flags);
        dest.writeTypedList(mActions);
        dest.writeTypedList(mParams);
    }

    public void setActions(ArrayList<ContextAction> actions) {
        mActions = actions;
    }

    public ArrayList<ContextAction> getActions() {
        return mActions;
    }

    @Override
    public void execute(AppCompatActivity activity, ArrayList<PassedParamForCommand> additionalParams, CursorRow row, boolean noHistory,
                        DataRepository dataRepository) {
        // Passes a null request code; the overload below does not use the request code.
        execute(activity, additionalParams, row, noHistory, dataRepository, null);
    }

    @Override
    public void execute(AppCompatActivity activity, ArrayList<PassedParamForCommand> additionalParams, CursorRow row, boolean noHistory,
                        DataRepository dataRepository, @Nullable Integer requestCode) {
        // keyValue is replaced by the row's AccountId column only when a param named key-value has
        // an empty value and a row exists; a non-empty key-value param leaves keyValue as
        // configured.
        for (PassedParamForCommand param : additionalParams) {
            if (param.name.equals("key-value") && param.value.isEmpty() && row != null) {
                keyValue = row.getString("AccountId");
            }
        }

        mHandler = new DynamicViewsHandler(SFAApplication.getDm());
        // execute does not wait for a result; the picker appears only from the listener's success
        // callback.
        getReportsList(noHistory);
    }

    private void getReportsList(final boolean noHistory) {
        LoadingIndicator.setLoading("", true);
        mHandler.getReportsList(apiRoot, entityType,  new ReportsListRequestListener() {
            @Override
            public void onReceivedList(ArrayList<DynamicViewReport> reportsList) {
                // The list argument is not read here; the picker builds its items from
                // mHandler.getReportsForCombo() instead.
                LoadingIndicator.setLoading("", false);
                showChooseReportDialog(noHistory);
            }

            @Override
            public void onError(String error) {
                // On error the loader is hidden and no picker is shown.
                LoadingIndicator.setLoading("", false);
            }
        });
    }

    private void showChooseReportDialog(boolean noHistory) {
        // Uses whatever activity SFA reports as current when the callback fires, not the one given
        // to execute, and shows nothing if there is none.
        final AppCompatActivity activity = SFA.getActivity();
        if (activity == null) {
            return;
        }

        ComboPickerFragment
                .getInstance(Localization.INSTANCE.translate("Δυναμικές προβολές"), new ArrayList<ComboItem>(mHandler.getReportsForCombo()))
                .setOnValuePickedListener(valuePicked -> {
                    // Maps the picked combo item back to its report; a null report means no screen
                    // is opened.
                    DynamicViewReport selectedReport = mHandler.getReportFromComboItem(valuePicked);
                    if (selectedReport != null) {
                        executeDynamicView(activity, selectedReport, noHistory);
                    }
                })
                .show(activity.getSupportFragmentManager());
    }

    private void executeDynamicView(AppCompatActivity activity, DynamicViewReport selectedItem, boolean noHistory) {
        // The screen receives this command itself, plus the report's name and URI and the key
        // value resolved in execute.
        Intent intent = DynamicViewScreen.newInstance(activity, this, selectedItem.getName(), selectedItem.getUri(), keyValue);

        if (noHistory) {
            // setFlags replaces any flags the intent already carries rather than adding to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        activity.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
