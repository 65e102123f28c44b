/*
 * Gives a ViewPager one CalendarMonthView per page, each set to the month that lies position minus
 * half the page count away from the current month. All pages share the provider passed in, and
 * each page gets the selection listener stored at the time it is created. instantiateItem returns
 * the page view itself, which is why isViewFromObject compares by identity and destroyItem can
 * cast and remove it.
 */
package gr.dorbeno.sfa.ui.calendar.month.monthmode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;
import gr.dorbeno.sfa.ui.calendar.month.singlemonthview.CalendarMonthView;
import gr.dorbeno.sfa.ui.calendar.utils.SelectionListener;

import java.util.Calendar;

public class MonthPagerAdapter extends PagerAdapter {

	private final Context mContext;
	CalendarDataProvider mDataProvider;
	int windowSize = 500;
	private SelectionListener mSelectionListener;

	public MonthPagerAdapter(Context context, CalendarDataProvider provider, int windowsize) {
		mContext = context;
		mDataProvider = provider;
		windowSize = windowsize;
	}

	@Override
	public int getCount() {
		return windowSize;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup collection, int position) {
		CalendarMonthView pagerView = new CalendarMonthView(mContext);
		pagerView.setDataProvider(mDataProvider);
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
		// The base is day 1 of the current month; with windowSize 1000, position 500 adds zero
		// months and position 499 goes one month back.
		calendar.add(Calendar.MONTH, position - windowSize / 2);
		pagerView.setMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
		collection.addView(pagerView);
		if (mSelectionListener != null) {
			pagerView.setOnSelectionListener(mSelectionListener);
		}
		return pagerView;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
		collection.removeView((CalendarMonthView) view);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}

	public void setOnSelectionListener(SelectionListener listener) {
		mSelectionListener = listener;
	}
}
