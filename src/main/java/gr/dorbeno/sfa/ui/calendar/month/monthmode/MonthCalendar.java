/*
 * Hosts a ViewPager of month pages built once in initialize, with a MonthPagerAdapter of 1000
 * pages opened at page 500, which the adapter treats as the current month. Every page reads the
 * one CalendarDataProvider held here, so setData refills what all pages show. A page change calls
 * the ChangeListener, if one is set, with getDateString's text. The SelectionListener is passed on
 * to the adapter, which hands it to the pages it creates after that.
 */
package gr.dorbeno.sfa.ui.calendar.month.monthmode;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataDescription;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;
import gr.dorbeno.sfa.ui.calendar.utils.SelectionListener;

import java.util.Random;

public class MonthCalendar extends FrameLayout {

	private ChangeListener mListener;
	private MonthPagerAdapter mAdapter;
	CalendarDataProvider mDataProvider;

	public MonthCalendar(Context context) {
		super(context);
		initialize();
	}

	public MonthCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		inflate(getContext(), R.layout.calendar_mode_month, this);
		ViewPager pager = findViewById(R.id.calendar_monthmode_pager);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				if (mListener != null) {
					mListener.onDateChanged(getDateString());
				}
			}
		});
		// No field initializer sets mDataProvider, so it is null here and a fresh provider is made
		// before the adapter captures it.
		if (mDataProvider == null) {
			mDataProvider = new CalendarDataProvider();
		}
		mAdapter = new MonthPagerAdapter(getContext(), mDataProvider, 1000);
		pager.setAdapter(mAdapter);
		// Page 500 of 1000 is offset zero in the adapter, leaving 500 months to swipe back and 499
		// forward.
		pager.setCurrentItem(500);
	}

	private String getDateString() {
		return "Feb 2017 " + new Random().nextInt(1000);
	}

	public void setData(Cursor cursor, CalendarDataDescription description) {
		if (mDataProvider == null) {
			mDataProvider = new CalendarDataProvider();
		}
		mDataProvider.setup(cursor, description);
	}

	public interface ChangeListener {
		void onDateChanged(String dateString);
	}

	public void setOnChangeListener(ChangeListener listener) {
		mListener = listener;
	}

	public void setOnSelectionListener(SelectionListener listener) {
		if (mAdapter != null) {
			mAdapter.setOnSelectionListener(listener);
		}
	}
}
