/*
 * Builds the day board inside the parent CalendarDayView's main layout. It stacks 24 hour labels
 * in a RelativeLayout, places hour and half-hour separators by their top margin, and anchors each
 * item view to the labels of its start and end hours. Hour labels carry their hour as an Integer
 * tag, which the lookups by hour and by touch point rely on. Item views are recorded in the
 * parent's mChildItems so clearCalendarItems can remove them; a long press starts a drag that
 * carries the item id, and a tap goes to the parent view. drawHourViews must finish before items
 * are added or positions are computed.
 */
package gr.dorbeno.sfa.ui.calendar.day;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.calendar.data.CalendarItem;
import gr.dorbeno.sfa.ui.calendar.dragdrop.MyDragShadowBuilder;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.async.AsyncUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarDayLayoutHandler
{
  private final Context        mContext;
  private final RelativeLayout mMainLayout;
  private final CalendarDayView mParentCalendarDay;
  /**
   * hourViewHeight is in dp and hourViewHeightPx in pixels; both stay zero until the background
   * step of drawHourViews runs.
   */
  private       int            hourViewHeight, hourViewHeightPx;

  CalendarDayLayoutHandler(Context context, CalendarDayView calendarDay)
  {
    this.mContext = context;
    this.mParentCalendarDay = calendarDay;
    this.mMainLayout = calendarDay.getMainLayout();
  }

  /**
   * Views are created in the background but added to the layout only in onRunInUI;
   * hourViewHeightPx is assigned in the background step, so positioning methods used before it
   * completes get zero.
   */
  void drawHourViews(final boolean showTimes)
  {
    AsyncUtils.run(new AsyncUtils.AsyncListener()
    {
      ArrayList<TextView> mTextViews = new ArrayList<TextView>();
      ArrayList<View>     mSeparators = new ArrayList<View>();
      @Override
      public void onRunInBackground()
      {
        hourViewHeight = 80;
        hourViewHeightPx = dpToPx(mContext, hourViewHeight);
        int prevId = -1;

        // Each label is placed BELOW the previous one, so label i starts at i * hourViewHeightPx,
        // which is the same spacing the separator margins assume.
        for (int i = 0; i < 24; ++i)
        {
          TextView tvHour = new TextView(mContext);
          tvHour.setTag(i);

          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, hourViewHeightPx);

          //Set as relative for grid:  hour label --- hour separator--- 1/2 hour separator -- second hour label---
          if (prevId != -1)
          {
            lp.addRule(RelativeLayout.BELOW, prevId);
          }
          tvHour.setEllipsize(TextUtils.TruncateAt.END);
          tvHour.setMaxLines(1);
          tvHour.setTextSize(18);
          tvHour.setLayoutParams(lp);

          // The BELOW rule above used the previous label's id; prevId now becomes this label's id
          // for the next iteration.
          prevId = View.generateViewId();
          tvHour.setId(prevId);

          tvHour.setTextColor(ContextExtKt.getAttrColor(tvHour.getContext(), R.attr.colorOnBackground));
          tvHour.setBackgroundColor(ContextExtKt.getAttrColor(tvHour.getContext(), R.attr.colorSurface));

          mTextViews.add(tvHour);
          // Two separators per hour, one at the hour and one at half past, 48 in total, all placed
          // by margin from the layout's top.
          mSeparators.add(createDivider(i));
          mSeparators.add(createDivider(i, 30));
        }
      }


      @Override
      public void onRunInUI()
      {
        for (TextView tv : mTextViews)
        {
          mMainLayout.addView(tv);
        }
        for (View sep : mSeparators)
        {
          mMainLayout.addView(sep);
        }
        setShowTimes(showTimes);
      }
    });
  }

  private View createDivider(int hour)
  {
    return createDivider(hour, 0);
  }

  private View createDivider(int hour, int minutes)
  {
    CalendarSeparator sep = new CalendarSeparator(mContext);
    sep.setHours(hour);
    sep.setMinutes(minutes);
    RelativeLayout.LayoutParams lpSep = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(mContext, 1));

    // Example: 80dp at a density of 2 gives hourViewHeightPx 160, so hour 3 and minute 30 give
    // 3*160 + 160*30/60 = 560 px.
    lpSep.setMargins(0, hour * hourViewHeightPx + hourViewHeightPx * minutes / 60, 0, 0);
    sep.setLayoutParams(lpSep);
    int attColor = ContextExtKt.getAttrColor(sep.getContext(), R.attr.colorOnBackground);
    // Half-hour separators are transparent, but they are still children that
    // getSeparatorFromTouchPoint can return.
    sep.setBackgroundColor(minutes > 0 ? ContextCompat.getColor(mContext, android.R.color.transparent) : attColor);
    return sep;
  }


  /**
   * Converts dp to pixels
   */
  private int dpToPx(Context context, int dp)
  {
    // The cast truncates toward zero; e.g. 1dp at density 1.5 gives 1 px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Labels are numbered by their child order, so this relies on the 24 hour labels being the first
   * TextView children; when show is false, nothing changes.
   */
  void setShowTimes(boolean show)
  {
    if (!show || mMainLayout == null)
    {
      return;
    }

    int count = mMainLayout.getChildCount();
    int timeCount = 0;
    for (int i = 0; i < count; ++i)
    {
      View view = mMainLayout.getChildAt(i);
      if (view instanceof TextView)
      {
        // Example: the sixth TextView found gets "05:00".
        String hourFormatted = String.format(Locale.ENGLISH, "%02d", timeCount) + ":00";

        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ((TextView) view).setText(hourFormatted);
        timeCount++;
      }
    }
  }

  void addCalendarItem(CalendarItem item)
  {
    int topMargin;
    int bottomMargin;
    View startHourView;
    View endHourView;

    // Only the hour and minute are read, so the item's date plays no part in where it is placed.
    Calendar calFrom = Calendar.getInstance();
    calFrom.setTimeInMillis(item.from);
    int hourFrom = calFrom.get(Calendar.HOUR_OF_DAY);
    int minutesFrom = calFrom.get(Calendar.MINUTE);
    // The offset is measured in dp from the top of the start hour's label and then converted: a
    // start of 9:45 with 80dp hours gives 80*45/60 + 2 = 62 dp.
    topMargin = dpToPx(mContext, ((hourViewHeight * minutesFrom) / 60) + 2);
    // Requires the hour labels to be attached already, since the lookup returns null otherwise and
    // getId is called on the result below.
    startHourView = getHourViewForCalendarItem(hourFrom);

    Calendar calTo = Calendar.getInstance();
    calTo.setTimeInMillis(item.to);
    int hourTo = calTo.get(Calendar.HOUR_OF_DAY);
    int minutesTo = calTo.get(Calendar.MINUTE);

    // An end hour earlier than the start hour means the item crosses midnight; it is then
    // stretched to the bottom of the 23:00 label.
    if (hourTo >= hourFrom)
    {
      // The bottom margin lifts the item off the end label's bottom by the unused minutes: an end
      // of 10:15 gives 80*45/60 + 2 = 62 dp.
      bottomMargin = dpToPx(mContext, ((hourViewHeight * (60 - minutesTo)) / 60) + 2);
      endHourView = getHourViewForCalendarItem(hourTo);
    }
    else
    {
      endHourView = getHourViewForCalendarItem(23);
      bottomMargin = 0;
    }

    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View itemView = layoutInflater.inflate(R.layout.calendar_view_day_item, mParentCalendarDay, false);

    TextView title =  itemView.findViewById(R.id.calendar_day_item_title);
    TextView subTitle = itemView.findViewById(R.id.calendar_day_item_subtitle);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_TOP, startHourView.getId());
    lp.addRule(RelativeLayout.ALIGN_BOTTOM, endHourView.getId());
    title.setText(item.title);
    subTitle.setText(item.subtitle);
    if (mParentCalendarDay.getIsWeek())
    {
      title.setTextSize(14);
      subTitle.setTextSize(14);
    }
    // The left margin leaves 60dp for the hour labels when they show times, and 8dp otherwise.
    lp.setMargins(mParentCalendarDay.mShowTimes ? dpToPx(mContext, 60) : dpToPx(mContext, 8), topMargin, 0, bottomMargin);

    // Each item takes exactly one column, and the weights startOffset, 1 and maxOffset - endOffset
    // split the row; e.g. column 1 of 3 gives 1 : 1 : 1.
    item.endOffset = item.startOffset +1;

    View leftView = itemView.findViewById(R.id.calendar_day_item_leftview);
    setWeight(leftView, item.startOffset);

    RelativeLayout mainLayout = itemView.findViewById(R.id.calendar_day_item_mainlayout);
    setWeight(mainLayout, item.endOffset - item.startOffset,true);

    View rightView = itemView.findViewById(R.id.calendar_day_item_rightview);
    setWeight(rightView, item.maxOffset - item.endOffset);

    itemView.setLayoutParams(lp);
    mainLayout.setBackgroundResource(R.drawable.radius_calendar_view);
    // If the resource inflates to a GradientDrawable, its shape is kept and only its fill changes;
    // otherwise the background is replaced with a flat color.
    Drawable background = mainLayout.getBackground();
    if (background instanceof GradientDrawable)
    {
      GradientDrawable gradientDrawable = (GradientDrawable) background;
      gradientDrawable.setColor(item.color);
    }
    else
    {
      mainLayout.setBackgroundColor(item.color);
    }

    addCalendarItemView(itemView, true);
    mainLayout.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        // The tag is the item set at the end of this method; the drag carries the item id as plain
        // text.
        if (view.getTag() != null && view.getTag() instanceof CalendarItem)
        {
          CalendarItem item = (CalendarItem) view.getTag();

          ClipData.Item clipItem = new ClipData.Item(item.getID());
          ClipData dragData = new ClipData(item.title, new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, clipItem);
          // A failure to start the drag is ignored, yet the press is still reported as handled.
          try
          {
            // Instantiate the drag shadow builder.
            View.DragShadowBuilder myShadow = new MyDragShadowBuilder(view, item.title, item.color);
            view.startDrag(dragData,  // the data to be dragged
                  myShadow,  // the drag shadow builder
                  null,      // no need to use local data
                  0          // no flags
            );
          }
          catch (Exception e)
          {
          }
          return true;
        }
        return false;
      }
    });
    // The whole inflated view is recorded, while the tag and the listeners sit on its inner
    // layout.
    mParentCalendarDay.mChildItems.add(itemView);

    //Open when touch event
    mainLayout.setOnClickListener(mParentCalendarDay);
    mainLayout.setTag(item);
  }

  private void addCalendarItemView(View itemView, boolean animate)
  {
    mMainLayout.addView(itemView);
    if (!animate)
    {
      return;
    }

    Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
    anim.setStartOffset(0);
    itemView.startAnimation(anim);
  }

  void clearCalendarItems(boolean animate)
  {
    // Animated removal happens later in onAnimationEnd, after the list has been replaced below, so
    // the views stay in the layout while they fade.
    if (mParentCalendarDay.mChildItems != null && mMainLayout != null)
    {
      for (final View childItem : mParentCalendarDay.mChildItems)
      {
        if (!animate)
        {
          childItem.setVisibility(View.GONE);
          mMainLayout.removeView(childItem);
          continue;
        }

        Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        anim.setStartOffset(0);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public void onAnimationStart(Animation animation)
          {

          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            mMainLayout.removeView(childItem);
          }

          @Override
          public void onAnimationRepeat(Animation animation)
          {

          }
        });
        childItem.startAnimation(anim);
      }
    }
    // The list is reset even when the guard above fails, so later items always start from an empty
    // list.
    mParentCalendarDay.mChildItems = new ArrayList<View>();
  }

  private void setWeight(View v, float weight)
  {
    setWeight(v,weight,false);
  }

  private void setWeight(View v, float weight, boolean margin)
  {
    // Width 0 with a weight shares the row by weight; these params only take effect inside a
    // LinearLayout parent. The margin flag adds a 10px gap to the right of the item's own block.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
    if(margin){
      lp.setMargins(0,0,10,0);
    }
    v.setLayoutParams(lp);
  }

  /**
   * Returns the first child whose tag equals the hour, or null; every tagged child is cast to
   * Integer, so this relies on Integer being the only tag type among direct children.
   */
  private View getHourViewForCalendarItem(int hourFrom)
  {
    int count = mMainLayout.getChildCount();
    for (int i = 0; i < count; ++i)
    {
      View v = mMainLayout.getChildAt(i);
      Object hrTag = v.getTag();
      if (hrTag != null)
      {
        if ((Integer) hrTag == hourFrom)
          return v;
      }
    }
    return null;
  }

  /**
   * Returns the hour on the day board corresponding to the touched point
   */
  int getHourFromTouchPoint(float y)
  {
    // Takes the largest hour among the labels whose top lies above y, or -1 above the first label;
    // with labels 160px apart, y = 500 is below labels 0 to 3, so it gives 3.
    int count = mMainLayout.getChildCount();
    int hour = -1;
    for (int i = 0; i < count; ++i)
    {
      View v = mMainLayout.getChildAt(i);
      Object hrTag = v.getTag();
      float tvpos = v.getY();
      if (hrTag != null && y > tvpos)
      {
        if ((Integer) hrTag > hour)
          hour = (Integer) hrTag;
      }
    }

    return hour;
  }

  /**
   * Separators are added in order of increasing top, so the last one above y is the nearest one
   * above the point, possibly a transparent half-hour one, or null above all of them.
   */
  CalendarSeparator getSeparatorFromTouchPoint(float y)
  {
    int count = mMainLayout.getChildCount();
    CalendarSeparator separator = null;
    for (int i = 0; i < count; ++i)
    {
      View v = mMainLayout.getChildAt(i);
      if (v instanceof CalendarSeparator)
      {
        CalendarSeparator sep = (CalendarSeparator) v;
        float tvpos = sep.getY();
        if (y > tvpos)
          separator = sep;
      }
    }
    return separator;
  }


  /**
   * Gives the pixel offset durationPreference minutes before from; it stays 0 when from is 0 or
   * that step crosses into the previous day. Example: from at 9:30 with 30 minutes gives 9:00, so
   * 9 * hourViewHeightPx.
   */
  public float getScrollPositionOfTime(long from, int durationPreference)
  {
    float pos = 0;

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(from);
    int initDay = cal.get(Calendar.DATE);

    cal.add(Calendar.MINUTE, -durationPreference);
    int finalDay = cal.get(Calendar.DATE);

    if (from != 0 && initDay == finalDay)
    {

      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int minutes = cal.get(Calendar.MINUTE);
      pos = hourViewHeightPx * hour + hourViewHeightPx * minutes / 60;
    }
    return pos;

  }

  public void scrollToPosition(float pos)
  {
    // The scroll view belongs to the parent, and the position is cut to whole pixels.
    mParentCalendarDay.mMainScrollview.scrollTo(0, (int) pos);
  }

  /**
   * A 4dp gray bar placed with the same margin formula as the separators, so it lines up with the
   * grid at the given hour and minute.
   */
  View createDragPlaceHolderView(int hour, int minute)
  {
    View view = new View(mContext);
    view.setBackgroundColor(Color.GRAY);
    RelativeLayout.LayoutParams lpSep = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(mContext, 4));
    lpSep.setMargins(0, hour * hourViewHeightPx + minute * hourViewHeightPx / 60, 0, 0);
    view.setLayoutParams(lpSep);
    return view;
  }
}
