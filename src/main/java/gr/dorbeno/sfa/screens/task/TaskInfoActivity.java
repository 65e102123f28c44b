/*
 * Shows one appointment on a card screen. The task id arrives as an intent extra in onCreate and
 * is stored in mTaskID. fillTaskData then queries the appointments table by gid. The first
 * matching row becomes an Appointment, whose company, person, formatted start and type color are
 * written into the card's child views.
 */
package gr.dorbeno.sfa.screens.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.screens.base.BaseActivity;

import java.util.ArrayList;

public class TaskInfoActivity extends BaseActivity {


    public static final String EXTRA_TASK_ID = "EXTRA_TASK_ID";
    private RelativeLayout mNextCard;
    private Button mOrderButton;
    /**
     * Stays null when the intent carries no EXTRA_TASK_ID.
     */
    String mTaskID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_task_info);
        mNextCard = findViewById(R.id.task_info_card);
        mOrderButton = findViewById(R.id.taskinfo_button_order);
        mOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The id must be read before fillTaskData runs, because the query depends on it.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_TASK_ID)) {
            mTaskID = getIntent().getStringExtra(EXTRA_TASK_ID);
        }
        fillTaskData();
    }

    private void fillTaskData() {
        SQLiteDatabase db = new MainDBHelper(this).getReadableDatabase();
        String query = "select * from appointments where gid=?";
        // When mTaskID is null, String.valueOf turns it into the text "null", so the query then
        // looks for a gid equal to that string.
        Cursor cur = db.rawQuery(query, new String[]{String.valueOf(mTaskID)});
        // With no matching row the card keeps whatever its layout defines; with several rows only
        // the first is shown.
        if (cur.getCount() > 0) {
            cur.moveToPosition(0);
            showNextAppointmentInfo(new Appointment(cur));
        }

    }

    private void showNextAppointmentInfo(Appointment appointment) {
        ((TextView) mNextCard.findViewById(R.id.task_card_company_text)).setText(appointment.company);
        ((TextView) mNextCard.findViewById(R.id.task_card_person_text)).setText(appointment.person);
        ((TextView) mNextCard.findViewById(R.id.task_card_start_date)).setText(appointment.getStart());
        mNextCard.findViewById(R.id.task_card_color_view).setBackgroundColor(appointment.getColor(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ArrayList<ContextAction> getCommandActions() {
        // This screen supplies no command actions and returns null rather than an empty list.
        return null;
    }
}
