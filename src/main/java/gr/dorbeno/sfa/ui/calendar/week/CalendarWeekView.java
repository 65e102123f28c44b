/*
 * Shows one week as seven day views under a title giving the first and last date, with arrow
 * buttons and a date picker to move between weeks. setup hands the data query and description to
 * every day view, and setDate moves a date to its week start, gives the day views consecutive
 * dates and rewrites the labels and title. Each day view reports back when its data is ready, and
 * the first report from each day recomputes one shared vertical scroll to the earliest starting
 * position. User week changes are passed on to the interaction listener.
 */
package gr.dorbeno.sfa.ui.calendar.week;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataDescription;
import gr.dorbeno.sfa.ui.calendar.day.CalendarDayView;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarWeekView extends RelativeLayout implements View.OnClickListener, CalendarDayView.DayDataReadyListener {

    /**
     * Start of the shown week once setDate has run; it is null before that, and onClick reads it,
     * so setDate must come before any button press.
     */
    private Calendar mCurrentDate;
    /**
     * Day views that have already reported ready data for the current week; setDate clears it so
     * each day triggers a scroll once per week.
     */
    private ArrayList<CalendarDayView> mDaysWithReadyData;
    private LinearLayout mDaysLayout;
    private ArrayList<CalendarDayView> mCalendarDays;
    private TextView mTitle;
    private Button mPreviousButton;
    private Button mNextButton;
    private CalendarDayView.InteractionListener mListener;
    private String mDataQuery;
    private CalendarDataDescription mCalendarDescription;
    /**
     * Becomes true on the first setDate call and is never reset.
     */
    private boolean isInitialized;
    private ScrollView mMainScrollview;

    public CalendarWeekView(Context context) {
        super(context);
        initialize();
    }

    public CalendarWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // The inflated layout must supply every id looked up below; mCalendarDays is filled in
        // Monday-to-Sunday order.
        inflate(getContext(), R.layout.calendar_view_week, this);
        mDaysLayout = findViewById(R.id.calendar_week_dayviews_layout);
        mMainScrollview = findViewById(R.id.calendar_week_main_scroll);

        mCalendarDays = new ArrayList<>();
        mCalendarDays.add(findViewById(R.id.calendar_week_day_views_monday));
        mCalendarDays.add(findViewById(R.id.calendar_week_day_views_tuesday));
        mCalendarDays.add(findViewById(R.id.calendar_week_day_views_wednesday));
        mCalendarDays.add(findViewById(R.id.calendar_week_day_views_thursday));
        mCalendarDays.add(findViewById(R.id.calendar_week_day_views_friday));
        mCalendarDays.add(findViewById(R.id.calendar_week_day_views_saturday));
        mCalendarDays.add(findViewById(R.id.calendar_week_day_views_sunday));
        mDaysWithReadyData = new ArrayList<>();

        for (CalendarDayView day : mCalendarDays) {
            // The week view owns navigation and scrolling, so each day hides its own navigation
            // and reports readiness here.
            day.setShowNavigation(false);
            day.setDayDataReadyListener(this);
            day.setIsWeek(true);
        }

        mTitle = findViewById(R.id.calendar_week_title);
        mTitle.setOnClickListener(this);

        mPreviousButton = findViewById(R.id.calendar_week_previous);
        mPreviousButton.setOnClickListener(this);

        mNextButton = findViewById(R.id.calendar_week_next);
        mNextButton.setOnClickListener(this);
    }

    public void setup(String query, CalendarDataDescription calendarDescription) {
        mDataQuery = query;
        mCalendarDescription = calendarDescription;
        for (CalendarDayView day : mCalendarDays) {
            day.setup(mDataQuery, mCalendarDescription);
        }
    }

    public void setDate(Calendar currentDate) {
        isInitialized = true;
        // Cloned so moving to week start leaves the caller's Calendar alone; the arrow handlers
        // pass mCurrentDate itself and rely on this copy.
        Calendar workdate = (Calendar) currentDate.clone();
        DateTimeUtils.goBackToWeekStart(workdate);
        mCurrentDate = workdate;

        mDaysWithReadyData.clear();
        showData();
    }

    private void showData() {
        Calendar date = (Calendar) mCurrentDate.clone();

        int childCount = mDaysLayout.getChildCount();
        // Child 0 is skipped; each later CalendarDayView child gets the next day from the week
        // start, while other children neither take a date nor advance it.
        for (int i = 1; i < childCount; i++) {
            if (mDaysLayout.getChildAt(i) instanceof CalendarDayView) {
                ((CalendarDayView) mDaysLayout.getChildAt(i)).setDate((Calendar) date.clone(), true);
                date.add(Calendar.DATE, 1);
            }
        }

        DateFormat sdf = DateTimeUtils.getShortDateInstanceWithoutYears(DateFormat.MEDIUM);

        Calendar mondayDate = (Calendar) mCurrentDate.clone();
        // Moves to the Monday of the same Calendar week, as the Calendar's first-day-of-week
        // setting defines that week.
        mondayDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        setWeekDaysLabels(mondayDate.getTime());

        // The title reads Monday's date, a dash, then the date six days later, both in medium
        // style without the year.
        String finalText = sdf.format(mondayDate.getTime()) + " - ";
        mondayDate.add(Calendar.DATE, 6);
        finalText += sdf.format(mondayDate.getTime());

        mTitle.setText(finalText);
    }

    @Override
    public void onClick(View v) {
        if (v == mPreviousButton) {
            // The shared date moves a week in place, then setDate anchors it to a week start and
            // reloads the day views before the listener hears of it.
            mCurrentDate.add(Calendar.DATE, -7);
            setDate(mCurrentDate);
            reportDateChanged();
        } else if (v == mNextButton) {
            mCurrentDate.add(Calendar.DATE, 7);
            setDate(mCurrentDate);
            reportDateChanged();
        } else if (v == mTitle) {
            // Picking a date through the dialog changes the week and calls
            // reportDateChanged, like the arrow buttons.
            DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.AppDateDialog, (view, year, month, dayOfMonth) -> {
                // Calendar.getInstance keeps the current time of day; only year, month and day
                // come from the picker, whose month is zero-based like Calendar's.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, dayOfMonth);
                setDate(newDate);
                reportDateChanged();
            }, mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DATE));
            dialog.show();
        }
    }

    private void reportDateChanged() {
        if (mListener != null) {
            mListener.onDateChanged(mCurrentDate);
        }
    }

    public void setInteractionListener(CalendarDayView.InteractionListener listener) {
        mListener = listener;
        for (CalendarDayView day : mCalendarDays) {
            day.setInteractionListener(mListener);
        }
    }

    public void refresh() {
        for (CalendarDayView day : mCalendarDays) {
            day.refresh();
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void onDayDataReady(CalendarDayView sender) {
        // Only the first ready report from each day view in a week counts, so later reports, such
        // as after refresh, do not scroll again.
        if (!mDaysWithReadyData.contains(sender)) {
            scrollToFirstEvent();
            mDaysWithReadyData.add(sender);
        }
    }

    private void scrollToFirstEvent() {
        // Takes the smallest positive data position among the days, else the smallest positive
        // default position, else 0; for data positions 300, 0 and 150 the result is 150.
        float minScroll = Float.MAX_VALUE;
        float minNoDataScroll = Float.MAX_VALUE;
        for (CalendarDayView day : mCalendarDays) {
            float scroll = day.getDataStartingScrollPosition();
            if (scroll > 0 && scroll < minScroll) {
                minScroll = scroll;
            }

            float currentScroll = day.getStartingScrollPosition();
            if (currentScroll > 0 && currentScroll < minNoDataScroll) {
                minNoDataScroll = currentScroll;
            }
        }
        // No day gave a positive data position.
        if (minScroll == Float.MAX_VALUE) {
            minScroll = 0;
        }

        // No day has data: fall back to the earliest default starting position
        if (minScroll == 0) {
            minScroll = minNoDataScroll == Float.MAX_VALUE ? 0 : minNoDataScroll;
        }
        final float scrollTo = minScroll;
        // Posted to the view's queue so the scroll runs after the current work instead of at once;
        // the value is cut to whole pixels.
        CalendarWeekView.this.post(() -> mMainScrollview.scrollTo(0, (int) scrollTo));
    }

    private void setWeekDaysLabels(Date firstMonday) {
        LinearLayout labels = findViewById(R.id.calendar_week_days_labels);
        int labelCount = labels.getChildCount();
        Date date = firstMonday;
        // Child 0 is skipped; label i shows firstMonday plus i - 1 days, so i = 3 gives Wednesday,
        // as a short weekday name, a dash and a two-digit day in the default locale.
        for (int i = 1; i < labelCount; i++) {
            if (labels.getChildAt(i) instanceof TextView) {
               if (i != 1) {
                   // The offset comes from the child index, so a child that is not a TextView
                   // still uses up a day.
                   date = DateTimeUtils.getDateForward(firstMonday, i - 1);
               }
                ((TextView) labels.getChildAt(i)).setText(new SimpleDateFormat("E- dd").format(date));
            }
        }
    }
}
