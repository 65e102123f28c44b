/*
 * Lists the merchandising plan tasks for the appointment's activity that are active, marked to
 * show, and whose Start to Finish span covers today, with a progress bar and text for how many are
 * completed. loadPlans reads the ids from the context row, queries the local database, and builds
 * one MerchandisingTaskView per row from a MerchandisingTaskInfo. It then tallies completion from
 * those views. It runs on onInitializationFinished and on every updateUI, first removing the task
 * views it added before so rows are not listed twice.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems.merch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MerchandisingPlanView extends DashboardItemView implements View.OnClickListener {

    /**
     * Context used both for the database helper and for creating the task views.
     */
    private Context mContext;

    private LinearLayout planList;

    private ProgressBar progressBar;
    private TextView progress;
    private TextView progressPercent;

    private String contactId;
    private String activityId;
    private String addressId;
    /**
     * Task views added by the last load, so clearTaskViews removes exactly those from planList and
     * leaves any other children in place.
     */
    ArrayList<MerchandisingTaskView> currentTaskViews;


    public MerchandisingPlanView(Context context, DashboardItem item, DashboardCommand command, ArrayList<PassedParamForCommand> passedParams) {
        super(context, item, command, passedParams);
        initialize(context);
    }

    private void initialize(final Context context) {
        this.mContext = context;

        inflate(getContext(), R.layout.view_appointment_merchandising, this);

        planList = findViewById(R.id.view_appointment_merchandising_plan_list);
        TextView title = findViewById(R.id.view_appointment_merchandising_title);
        // The title text from the layout is used as the translation key.
        title.setText(Localization.INSTANCE.translate(title.getText().toString()));
        progressBar = findViewById(R.id.view_appointment_merchandising_progress_bar);
        progress = findViewById(R.id.view_appointment_merchandising_progress);
        progressPercent = findViewById(R.id.view_appointment_merchandising_progress_percent);
        // store merch task views in here
        currentTaskViews = new ArrayList<>();
    }

    private void loadPlans() {
        // Clearing first keeps repeated loads from stacking duplicate task views.
        this.clearTaskViews();

        // Errors while reading the context row are swallowed, so the ids keep what they held from
        // an earlier load, or null on the first.
        try {
            if (mItem != null) {
                contactId = DataBindingResolver.resolve(mItem.contactId, new RowColumnBrowser(mContextRow));
                activityId = mContextRow.getString("ActivityId");
                // The account address is used when present; the contact address only when it is
                // null.
                if (mContextRow.getString("AccountAddressId") != null) {
                    addressId = mContextRow.getString("AccountAddressId");
                } else {
                    addressId = mContextRow.getString("ContactAddressId");
                }
            }
        } catch (Exception e) {
        }

        MainDBHelper dbHelper = new MainDBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Date currentDate = new Date();

        // today at midnight, compared against the plan start and finish
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(currentDate);
        // Start and Finish are compared with this text; when they are stored in the same layout, a
        // plan starting later today is left out and one finishing later today is kept.
        dateString += "T00:00:00";

        String query = "SELECT * FROM " + "ActivityMerchPlanInfo";
        query += "   WHERE " + "Active" + " = '1' AND " + "ActivityId" + " = ? ";
        query += "AND " + "Start" + " <= ? AND " + "Finish" + " >= ? AND " + "Showline" + " = 1 ";
        query += " ORDER BY " + "Start" + "," + "aa";

        final String loggedQuery = query;
        LogCat.log(()-> "merch_query : " + loggedQuery);

        // String.valueOf turns a null activityId into the text "null" rather than binding SQL
        // NULL.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(activityId), dateString, dateString});

        // With no rows, the old task views are already removed, but the progress bar, texts and
        // list visibility keep what they last showed.
        if (cursor.getCount() > 0) {

            // one task view per plan row
            while (cursor.moveToNext()) {
                MerchandisingTaskInfo taskInfo = new MerchandisingTaskInfo(cursor);
                MerchandisingTaskView task = new MerchandisingTaskView(mContext);
                task.setup(taskInfo, mContextRow, mItem.getSubActions());
                planList.addView(task);
                currentTaskViews.add(task);
            }

            // Completion is counted from the task views after setup, not from the query columns.
            int completedTasks = 0;
            for  (MerchandisingTaskView task: currentTaskViews) {
                if (task.isCompleted()) {
                    completedTasks++;
                }
            }

            planList.setVisibility(VISIBLE);
            progressBar.setMax(currentTaskViews.size());
            progressBar.setProgress(completedTasks);

            progress.setText(Localization.INSTANCE.translate("%s από %s ολοκληρωμένες εργασίες",
                    String.valueOf(completedTasks),
                    String.valueOf(currentTaskViews.size())));

            // Percent completed to one decimal, rounding half up: 1 of 3 gives 100/3 = 33.3 and 2
            // of 3 gives 66.7, shown as "33.3%" and "66.7%".
            BigDecimal percent = currentTaskViews.isEmpty() ? BigDecimal.ZERO : new BigDecimal(completedTasks)
                    .multiply(new BigDecimal(100))
                    .divide(new BigDecimal(currentTaskViews.size()), 1, RoundingMode.HALF_UP);
            StringBuilder builder = new StringBuilder();
            builder.append(percent.toString());
            builder.append("%");
            progressPercent.setText(builder.toString());
        }

        // Cursor, database and helper are closed on each load, so nothing stays open between
        // loads.
        cursor.close();
        db.close();
        dbHelper.close();
    }

    private void clearTaskViews() {
        for (MerchandisingTaskView task : currentTaskViews) {
            planList.removeView(task);
        }
        currentTaskViews.clear();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onInitializationFinished() {
        loadPlans();
    }

    @Override
    public void updateUI() {
        loadPlans();
    }

}
