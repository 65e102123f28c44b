/*
 * A ConstraintLayout that shows one day's calendar items on a scrollable hour grid, with optional
 * previous, next and title controls for changing the day. setup() must supply a query template and
 * data description before setDate() is called. setDate clones the date, loads data in the
 * background through executeDataQuery into a CalendarDataProvider, then showDayData lays the items
 * out on the UI thread through CalendarDayLayoutHandler and works out the starting scroll
 * position. Taps, long-clicks and drag events are turned into InteractionListener callbacks, and
 * the navigation controls change the shared mCurrentDate in place before reloading.
 */
package gr.dorbeno.sfa.ui.calendar.day;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.button.MaterialButton;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.ui.calendar.conflicts.ConflictItem;
import gr.dorbeno.sfa.ui.calendar.conflicts.ConflictsCalculator;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataDescription;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;
import gr.dorbeno.sfa.ui.calendar.data.CalendarItem;
import gr.dorbeno.sfa.ui.calendar.dragdrop.MyDragShadowBuilder;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Custom view for displaying a single day of data
 */
public class CalendarDayView extends ConstraintLayout implements View.OnClickListener, View.OnLongClickListener, View.OnDragListener {

    private Group mNavigationLayout;

    /**
     * Set on ACTION_DOWN by the touch listener and nulled when the finger moved more than 32
     * pixels before lifting; onClick reads it to work out which hour was tapped.
     */
    private PointF mLastTouchDown;
    private String mDataQuery;
    private CalendarDataDescription mDataDescription;
    private CalendarDataProvider mDataProvider;
    /**
     * While false, the next showDayData posts a scroll to the first item or to 9 am; it becomes
     * true once that scroll has run, and setDate(Calendar, boolean) sets it to the inverse of
     * viaNavigator.
     */
    private boolean scrolledOnce;
    /**
     * Read from the showTimes XML attribute (false when absent) and passed to drawHourViews when
     * the grid is drawn.
     */
    boolean mShowTimes;
    /**
     * Both are computed in showDayData through getScrollPositionOfTime: the first for the earliest
     * item of the day, the second for 9 am.
     */
    float mDataStartingScrollPosition, mStartingScrollPosition;

    public float getDataStartingScrollPosition() {
        return mDataStartingScrollPosition;
    }

    public float getStartingScrollPosition() {
        return mStartingScrollPosition;
    }

    /**
     * onItemMoved's return value becomes the result of the drop event, so the listener decides
     * whether a drop is accepted.
     */
    public interface InteractionListener<T extends CalendarItem> {
        void onDateChanged(Calendar day);

        void onEmptyHourSelected(Calendar day, int hour);

        void onItemClicked(T item);

        boolean onItemMoved(String calendarItemID, Calendar newDate);
    }

    private InteractionListener mListener;

    public void setInteractionListener(InteractionListener listener) {
        mListener = listener;
    }

    private CalendarDayLayoutHandler mLayoutHandler;

    //Navigation controls
    private TextView mTitle;
    private MaterialButton mPreviousButton, mNextButton;
    private RelativeLayout mMainLayout;
    private boolean isInitialized;

    ScrollView mMainScrollview;

    ArrayList<View> mChildItems;

    private Calendar mCurrentDate;

    /**
     * Only stored and returned by this class; nothing here changes behaviour based on it.
     */
    private boolean isWeek;

    /**
     * mShowNavigation drives the visibility of the navigation group, while showNavigation only
     * decides whether showDayData updates the title text.
     */
    private boolean mShowNavigation;
    boolean showNavigation = true;

    /**
     * Without attributes loadData is skipped, so showTimes and showNavigation keep their default
     * of false.
     */
    public CalendarDayView(Context context) {
        super(context);
        init();
    }

    public CalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadData(context, attrs);
        init();
    }

    public CalendarDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadData(context, attrs);
        init();
    }

    /**
     * Must run before init, which reads mShowTimes and mShowNavigation; both fields have no
     * initializer, so these values are not overwritten after the constructor body begins.
     */
    private void loadData(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CalendarDayView,
                0, 0);

        try {
            mShowTimes = a.getBoolean(R.styleable.CalendarDayView_showTimes, false);
            mShowNavigation = a.getBoolean(R.styleable.CalendarDayView_showNavigation, false);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
    }

    /**
     * Initialize the calendar views
     */
    private void init() {
        // Attaches the layout to this view, which is why the findViewById calls below can resolve
        // the child views.
        inflate(getContext(), R.layout.calendar_view_day, this);

        mTitle = findViewById(R.id.calendar_day_title);
        mTitle.setOnClickListener(this);
        mPreviousButton = findViewById(R.id.calendar_day_previous);
        mPreviousButton.setOnClickListener(this);
        mNextButton = findViewById(R.id.calendar_day_next);
        mNextButton.setOnClickListener(this);


        mMainLayout = findViewById(R.id.calendar_day_main);
        mMainLayout.setOnClickListener(this);
        mMainLayout.setOnDragListener(this);

        // Returns false so the event still reaches the normal click handling; this listener only
        // records where the touch started.
        mMainLayout.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //record the touch point, so that we can check later during the click callback where it was
                mLastTouchDown = new PointF(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // For example, a touch down at y=100 and up at y=140 moves 40 pixels, above the 32
                // limit, so the point is cleared and the following click does not select an hour.
                if (Math.abs(event.getX() - mLastTouchDown.x) > 32 || Math.abs(event.getY() - mLastTouchDown.y) > 32) {
                    //we probably just did a drag and drop so make last touch point null
                    //so that the ON CLick that is going to follow will not use the last touched part
                    mLastTouchDown = null;
                }
            }

            return false;
        });


        mMainScrollview = findViewById(R.id.calendar_day_main_scroll);

        mNavigationLayout = findViewById(R.id.calendar_day_navigation);
        View separator = findViewById(R.id.calendar_day_separator);
        // Colors are resolved from theme attributes so the view follows the current theme.
        int surfaceColor = ContextExtKt.getAttrColor(getContext(), R.attr.colorSurface);
        int onBackgroundColor = ContextExtKt.getAttrColor(getContext(), R.attr.colorOnBackground);
        int backgroundColor = ContextExtKt.getAttrColor(getContext(), R.attr.colorBackground);
        this.setBackgroundColor(backgroundColor);
        mNavigationLayout.setBackgroundColor(surfaceColor);
        mPreviousButton.setIconTint(ColorStateList.valueOf(onBackgroundColor));
        mPreviousButton.setRippleColor(ColorStateList.valueOf(onBackgroundColor));
        mNextButton.setIconTint(ColorStateList.valueOf(onBackgroundColor));
        mNextButton.setRippleColor(ColorStateList.valueOf(onBackgroundColor));
        separator.setBackgroundColor(onBackgroundColor);
        mTitle.setTextColor(onBackgroundColor);
        mMainScrollview.setBackgroundColor(surfaceColor);

        // Defaults to the current moment until setDate supplies a day.
        mCurrentDate = Calendar.getInstance();

        // Applies the value loaded from the attributes, or false when there were none.
        setShowNavigation(mShowNavigation);

        // Created last because the handler receives this view and its children, which exist only
        // after inflation.
        mLayoutHandler = new CalendarDayLayoutHandler(getContext(), this);
        mLayoutHandler.drawHourViews(mShowTimes);
    }

    /**
     * Initialize the general data for this instance.
     * needs to be called before any calls to setDate() are done.
     *
     * @param query          the query to use to retrieve appointments for the selected day
     * @param dataDescription the description object that will be used by the mDataProvider to extract the data fields
     *                      from the queried cursor
     */
    public void setup(String query, CalendarDataDescription dataDescription) {
        // The query is expected to contain {start} and {finish} placeholders, which
        // executeDataQuery replaces for each day.
        mDataQuery = query;

        mDataDescription = dataDescription;
    }


    /**
     * set the date for this CalendarDayView
     *
     * @param selectedDate the selected day
     * @param viaNavigator whether the call should reset the scroll of the list
     */
    public void setDate(Calendar selectedDate, boolean viaNavigator) {
        // Navigator calls clear scrolledOnce so the new day scrolls to its first item or 9 am;
        // other calls keep the current scroll.
        scrolledOnce = !viaNavigator;
        setDate(selectedDate);
    }

    /**
     * set the date for this CalendarDayView
     *
     * @param selectedDate the selected day
     */
    public void setDate(Calendar selectedDate) {
        // Marked as initialized as soon as a date is set, before the background load has finished.
        isInitialized = true;
        // Cloned so later in-place changes to mCurrentDate never touch the caller's Calendar.
        mCurrentDate = (Calendar) selectedDate.clone();

        // The query runs off the UI thread, then the layout work and the onDayDataReady callback
        // run on the UI thread, in that order.
        AsyncUtils.run(new AsyncUtils.AsyncListener() {
            @Override
            public void onRunInBackground() {
                try {
                    executeDataQuery(mCurrentDate);
                } catch (Exception e) {
                }
            }

            @Override
            public void onRunInUI() {
                try {
                    showDayData();
                    if (mDataReadyListener != null)
                        mDataReadyListener.onDayDataReady(CalendarDayView.this);
                } catch (Exception e) {
                }
            }
        });
    }

    public void setIsWeek(boolean isWeek) {
        this.isWeek = isWeek;
    }

    public boolean getIsWeek() {
        return isWeek;
    }

    /**
     * execute the query for the selected date to retrieve all the data
     *
     * @param selectedDate the selected day
     */
    private void executeDataQuery(Calendar selectedDate) {
        // Try-with-resources closes the database and helper once the cursor has been consumed.
        try (MainDBHelper dbHelper = new MainDBHelper(getContext());
             SQLiteDatabase db = dbHelper.getReadableDatabase();
        ) {
            FastDateFormat formatter = DateFormatCacher.getFastDateFormat("yyyy-MM-dd");
            // {start} becomes the selected day as yyyy-MM-dd and {finish} the day after, so the
            // query covers one day; adding one day through Calendar also rolls over month and year
            // ends.
            String queryWithStart = mDataQuery.replace("{start}", formatter.format(((Calendar) selectedDate.clone()).getTime()));
            Calendar nextDay = (Calendar) selectedDate.clone();
            nextDay.add(Calendar.DATE, 1);
            String query = queryWithStart.replace("{finish}", formatter.format(nextDay.getTime()));

            LogCat.log(() -> "entity_query " + query);

            // The cursor is closed when this block exits, so CalendarDataProvider.setup has to
            // read everything it needs from it during the call.
            try (Cursor cursor = db.rawQuery(query, null)) {
                mDataProvider = new CalendarDataProvider();
                mDataProvider.setup(cursor, mDataDescription);
            }
        }
    }

    /**
     * after the query is executed, show everything the mDataProvider has retrieved for the selected day
     */
    private void showDayData() {
        // Stays null until a query has completed without throwing, so nothing is drawn before
        // then.
        if (mDataProvider == null)
            return;

        ArrayList<CalendarItem> data = mDataProvider.getDayData((Calendar) mCurrentDate.clone());
        // Conflicts are calculated before any item is added to the layout.
        calculateConflicts(data);
        // Removes the previous day's items so reloading the same or another day does not duplicate
        // them.
        mLayoutHandler.clearCalendarItems(false);

        // Tracks the earliest start time; it stays Long.MAX_VALUE on an empty day and is then
        // reset to 0 below.
        long firstFrom = Long.MAX_VALUE;
        for (CalendarItem item : data) {
            mLayoutHandler.addCalendarItem(item);
            if (item.getFrom() < firstFrom) {
                firstFrom = item.getFrom();
            }
        }

        if (showNavigation)
            mTitle.setText(DateTimeUtils.prettify(mCurrentDate.getTime(), DateTimeUtils.DateMode.DATE, getContext()));


        //Calculate scroll position to first item
        if (data.size() <= 0) {
            firstFrom = 0;
        }
        mDataStartingScrollPosition = mLayoutHandler.getScrollPositionOfTime(firstFrom, 30);
        //Calculate default scroll position at 9 am
        Calendar nineAmCal = Calendar.getInstance();
        nineAmCal.set(Calendar.HOUR_OF_DAY, 9);
        nineAmCal.set(Calendar.MINUTE, 0);
        nineAmCal.set(Calendar.SECOND, 0);
        long nineAm = nineAmCal.getTimeInMillis();
        mStartingScrollPosition = mLayoutHandler.getScrollPositionOfTime(nineAm, 30);

        //use the 9 am position as default value.
        float firstPosition = mStartingScrollPosition;
        // Falls back to the 9 am position when the data position equals 0 or Long.MAX_VALUE.
        if (mDataStartingScrollPosition != 0 && mDataStartingScrollPosition != Long.MAX_VALUE) {
            firstPosition = mDataStartingScrollPosition;
        }

        if (!scrolledOnce) {
            float finalFirstPosition = firstPosition;
            // Posted so the scroll runs after the new items have been laid out; scrolledOnce
            // becomes true only when the scroll actually runs.
            post(() -> {
                mLayoutHandler.scrollToPosition(finalFirstPosition);
                scrolledOnce = true;
            });
        }
    }

    private void calculateConflicts(ArrayList<CalendarItem> data) {
        // The copied list holds the same item objects as data, so anything the calculator sets on
        // them reaches the items being shown.
        ArrayList<ConflictItem> conflictItems = new ArrayList<>(data);
        new ConflictsCalculator(conflictItems).calculate();
    }

    public RelativeLayout getMainLayout() {
        return mMainLayout;
    }

    public void setShowNavigation(boolean showNavigation) {
        mShowNavigation = showNavigation;
        // Guards against calls made before init has looked up the navigation group.
        if (mNavigationLayout != null) {
            UIUtils.setVisibility(mNavigationLayout, showNavigation);
        }
    }

    @Override
    public void onClick(View v) {
        // Item views carry their CalendarItem as tag; instanceof is already false for a null tag.
        if (v.getTag() != null && v.getTag() instanceof CalendarItem) {
            CalendarItem selectedItem = (CalendarItem) v.getTag();
            if (mListener != null)
                mListener.onItemClicked(selectedItem);
        } else if (v == mMainLayout) {
            // A resolved @allowWork of "0" blocks the request for a new item and shows the error
            // message instead.
            if (checkAllowWork()) {
                ErrorReporter.showMessage(getResources().getString(R.string.error_shift_not_started));
                return;
            }
            //mLastTouchDown is cleared by the touch listener after a drag,
            //so only a real tap selects an hour
            if (mLastTouchDown != null) {
                int hour = mLayoutHandler.getHourFromTouchPoint(mLastTouchDown.y);
                //Clicked on the main area of the day. Indicate that the user wants to add a new item of that hour
                if (mListener != null)
                    mListener.onEmptyHourSelected(mCurrentDate, hour);
            }
        } else if (v == mPreviousButton) {
            // Changes mCurrentDate in place, then reloads with viaNavigator true so the new day
            // scrolls to its start position.
            mCurrentDate.add(Calendar.DATE, -1);
            setDate(mCurrentDate, true);
            reportDateChanged();
        } else if (v == mNextButton) {
            mCurrentDate.add(Calendar.DATE, 1);
            setDate(mCurrentDate, true);
            reportDateChanged();
        } else if (v == mTitle) {
            // DatePickerDialog uses the same zero-based month as Calendar, so the values pass
            // through unchanged; set keeps the existing time fields, and this path does not reset
            // the scroll.
            DatePickerDialog dpd = new DatePickerDialog(getContext(), R.style.AppDateDialog, (view, year, month, dayOfMonth) -> {
                mCurrentDate.set(year, month, dayOfMonth);
                setDate(mCurrentDate);
                reportDateChanged();
            }, mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH),
                    mCurrentDate.get(Calendar.DAY_OF_MONTH));
            dpd.show();
        }
    }

    private boolean checkAllowWork() {
        // A null result counts as work being allowed.
        String allow = DataBindingResolver.resolve("@allowWork");
        if (allow == null)
            return false;
        return allow.equals("0");
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() != null && v.getTag() instanceof CalendarItem) {

            CalendarItem selectedItem = (CalendarItem) v.getTag();

            // The drag carries the item ID as plain text, read back in ACTION_DROP and passed to
            // onItemMoved.
            ClipData.Item item = new ClipData.Item(selectedItem.getID());
            ClipData dragData = new ClipData(
                    selectedItem.title,
                    new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                    item);

            View.DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(v, selectedItem.title, selectedItem.color);

            v.startDrag(dragData,  // the data to be dragged
                    shadowBuilder,  // the drag shadow builder
                    null,      // no need to use local data
                    0          // flags
            );
            // Returning true consumes the long click so no ordinary click follows it.
            return true;
        }
        return false;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Calls getAction() to get the current action from the event object.
        int action = event.getAction();

        // Handles each of the expected events
        switch (action) {
            // Returning true here is what makes this view receive the later drag events.
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:

                // The placeholder is created lazily on the first location event over a separator
                // and added to the main layout; later events reuse it and move it by copying the
                // layout params of a freshly built placeholder.
                if (mDragPlaceholder == null) {
                    CalendarSeparator selectedSeparator = mLayoutHandler.getSeparatorFromTouchPoint(event.getY());
                    if (selectedSeparator != null) {
                        mDragPlaceholder = mLayoutHandler.createDragPlaceHolderView(selectedSeparator.getHours(), selectedSeparator.getMinutes());
                        mMainLayout.addView(mDragPlaceholder);
                    }
                } else {
                    mDragPlaceholder.setVisibility(View.VISIBLE);
                    CalendarSeparator selectedSeparator = mLayoutHandler.getSeparatorFromTouchPoint(event.getY());
                    if (selectedSeparator != null) {
                        View testPlaceholder = mLayoutHandler.createDragPlaceHolderView(selectedSeparator.getHours(), selectedSeparator.getMinutes());
                        mDragPlaceholder.setLayoutParams(testPlaceholder.getLayoutParams());
                    }
                }

                return true;
            // Hidden rather than removed, so re-entering the area reuses the same placeholder.
            case DragEvent.ACTION_DRAG_EXITED:
                if (mDragPlaceholder != null) {
                    mDragPlaceholder.setVisibility(View.GONE);
                }
                return true;
            case DragEvent.ACTION_DROP:
                // Gets the item containing the dragged data
                ClipData.Item item = event.getClipData().getItemAt(0);
                if (mDragPlaceholder != null)
                    mDragPlaceholder.setVisibility(View.GONE);

                // Gets the separator under the drop point
                CalendarSeparator selectedSeparator = mLayoutHandler.getSeparatorFromTouchPoint(event.getY());
                // For a drop on the 14:30 separator, newDate becomes the current day at 14:30:00;
                // with no listener or no separator under the point the drop is refused.
                if (mListener != null && selectedSeparator != null) {
                    Calendar newDate = (Calendar) mCurrentDate.clone();
                    newDate.set(Calendar.HOUR_OF_DAY, selectedSeparator.getHours());
                    newDate.set(Calendar.MINUTE, selectedSeparator.getMinutes());
                    newDate.set(Calendar.SECOND, 0);

                    return mListener.onItemMoved(item.getText().toString(), newDate);
                } else {
                    return false;
                }
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                return true;
            default: break;
                // An unknown action type is received.
        }

        return false;
    }

    /**
     * Passes the live mCurrentDate rather than a copy, so a listener that changes it changes this
     * view's date.
     */
    private void reportDateChanged() {
        if (mListener != null)
            mListener.onDateChanged(mCurrentDate);
    }


    public long getSelectedDate() {
        return mCurrentDate.getTimeInMillis();
    }

    /**
     * Will re-execute the default query and show the latest data for the selected day
     * This should be called whenever we know that new data is available
     */
    public void refresh() {
        // Calls setDate without touching scrolledOnce, so a refresh keeps the current scroll
        // position.
        setDate(mCurrentDate);
    }

    /**
     * True once setDate has been called at least once, even if its data is still loading.
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /***
     * Listener for callback when the data of a calendar day are ready
     */
    public interface DayDataReadyListener {
        void onDayDataReady(CalendarDayView calendarDayView);
    }

    public void setDayDataReadyListener(DayDataReadyListener listener) {
        mDataReadyListener = listener;
    }

    /**
     * Notified from setDate's UI step, after showDayData has laid out the day's items.
     */
    private DayDataReadyListener mDataReadyListener;
    //for drag and drop dragging placeholder
    View mDragPlaceholder;

}
