/*
 * Displays an appointment's three status buttons (started, done, cancel) with a progress bar, and
 * paints them from the status that mHandler reports for mContextRow. Clicking any button only
 * shows the progress bar; nothing in this class changes the status. updateUI hides the bar again
 * and repaints the buttons. It first runs when onInitializationFinished is called, so mHandler and
 * mContextRow from the base class must be ready by then.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.appspecific.appointments.handlers.AppointmentHandler;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.ContextExtKt;

import java.util.ArrayList;

public class CancelAppointmentView extends AppointmentItemView {

    private Button mCancelButton;
    private Button mLeftButton;
    private Button mStartedButton;
    private ProgressBar mProgressBar;

    /**
     * All three buttons share this listener. The lambda reads mProgressBar when a button is
     * clicked, not when the lambda is created, so assigning the bar later in initialize is fine.
     * The bar stays visible until the next updateUI.
     */
    View.OnClickListener toggleStatusListener = view -> mProgressBar.setVisibility(View.VISIBLE);

    public CancelAppointmentView(Context context, DashboardItem item, DashboardCommand itemCommand, ArrayList<PassedParamForCommand> passedParams) {
        super(context, item, itemCommand, passedParams);
        initialize();
    }

    private void initialize() {
        // Inflates into this view itself, so the findViewById calls below search the inflated
        // children; they must come after this line or they return null.
        inflate(getContext(), R.layout.view_appointment_cancel, this);
        mCancelButton = findViewById(R.id.appointment_cancel_button);
        mLeftButton = findViewById(R.id.appointment_done_button);
        mStartedButton = findViewById(R.id.appointment_started_button);

        // set general listener to all buttons, to show progress
        mStartedButton.setOnClickListener(toggleStatusListener);
        mLeftButton.setOnClickListener(toggleStatusListener);
        mCancelButton.setOnClickListener(toggleStatusListener);

        mProgressBar = findViewById(R.id.appointment_cancel_progress);
    }

    @Override
    public void onInitializationFinished() {
        updateUI();
    }

    @Override
    public void updateUI() {
        // Cleared first on every refresh, so the indicator shown by a click goes away once the new
        // status is painted.
        mProgressBar.setVisibility(View.GONE);
        int current = mHandler.getCurrentStatus(mContextRow);
        // Canceled: the cancel button is filled with the theme's colorSecondary and gets white
        // text; the other two are white with dark gray text.
        if (current == AppointmentHandler.APP_STATUS_CANCELED) {
            mStartedButton.setEnabled(true);
            mLeftButton.setEnabled(true);
            mCancelButton.setEnabled(true);
            mLeftButton.setTextColor(Color.DKGRAY);
            mStartedButton.setTextColor(Color.DKGRAY);
            mCancelButton.setTextColor(Color.WHITE);
            mLeftButton.setBackgroundColor(Color.WHITE);
            mStartedButton.setBackgroundColor(Color.WHITE);
            mCancelButton.setBackgroundColor(ContextExtKt.getAttrColor(getContext(), R.attr.colorSecondary));
        } else if (current == AppointmentHandler.APP_STATUS_STARTED) {
            mLeftButton.setEnabled(true);
            mStartedButton.setEnabled(true);
            mCancelButton.setEnabled(true);
            mStartedButton.setBackgroundColor(ContextExtKt.getAttrColor(getContext(), R.attr.colorAccent));
            mLeftButton.setBackgroundColor(Color.WHITE);
            mCancelButton.setBackgroundColor(Color.WHITE);
            mStartedButton.setTextColor(Color.WHITE);
            mLeftButton.setTextColor(Color.DKGRAY);
            mCancelButton.setTextColor(Color.DKGRAY);
        } else if (current == AppointmentHandler.APP_STATUS_DONE) {
            mStartedButton.setBackgroundColor(Color.WHITE);
            mLeftButton.setBackgroundColor(ContextExtKt.getAttrColor(getContext(), R.attr.colorAccent));
            mCancelButton.setBackgroundColor(Color.WHITE);
            mLeftButton.setTextColor(Color.WHITE);

            mStartedButton.setTextColor(Color.DKGRAY);
            mCancelButton.setTextColor(Color.DKGRAY);

            mStartedButton.setEnabled(true);
            mLeftButton.setEnabled(true);
            mCancelButton.setEnabled(true);
        } else if (current == AppointmentHandler.APP_STATUS_NORMAL) {
            mStartedButton.setEnabled(true);
            mLeftButton.setEnabled(true);
            mCancelButton.setEnabled(true);
            mStartedButton.setTextColor(Color.DKGRAY);
            mLeftButton.setTextColor(Color.DKGRAY);
            mCancelButton.setTextColor(Color.DKGRAY);
            mLeftButton.setBackgroundColor(Color.WHITE);
            mStartedButton.setBackgroundColor(Color.WHITE);
            mCancelButton.setBackgroundColor(Color.WHITE);
        } else {
            mStartedButton.setEnabled(true);
            mLeftButton.setEnabled(true);
            mCancelButton.setEnabled(true);
            mStartedButton.setTextColor(Color.DKGRAY);
            mLeftButton.setTextColor(Color.DKGRAY);
            mCancelButton.setTextColor(Color.DKGRAY);
            mLeftButton.setBackgroundColor(Color.WHITE);
            mStartedButton.setBackgroundColor(Color.WHITE);
            mCancelButton.setBackgroundColor(Color.WHITE);
        }
    }

}
