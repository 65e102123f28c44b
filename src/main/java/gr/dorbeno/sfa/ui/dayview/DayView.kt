/*
 * Lays out one day as a vertical column of time-labelled rows inside a ConstraintLayout, then
 * places event cards over those rows, sized and offset by their start and end minutes. Rows are
 * rebuilt from the interval length. Each group of events returned by the handler becomes a
 * horizontal chain of equal-width cards. Clicks, long clicks, touches and drops are forwarded to a
 * DayViewHandler, which also builds view tags and finds row views by minute. During a drag, one
 * reused placeholder marks the target slot. Every layout pass clones the current constraints, adds
 * connections for its new views and applies them once at the end.
 */
package gr.dorbeno.sfa.ui.dayview

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.toPx

import java.util.Locale

/**
 * Implements its own click, drag, touch and long-click listener interfaces, so every gesture
 * arrives at this object and is passed on to the handler.
 */
class DayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener, View.OnDragListener,
    View.OnTouchListener, View.OnLongClickListener {
    /**
     * The single drag indicator, created on the first drag location event and reused afterwards;
     * null until then.
     */
    private var placeHolder: View? = null
    /**
     * Pixel sizes and colours start at -1 and are filled in init, first from defaults and then
     * from styled attributes, before any row is drawn.
     */
    private var intervalViewHeight = -1
    private var intervalViewColor = -1
    private var separatorHeight = -1
    private var separatorColor = -1
    private var dragColor = -1
    private var showTimes: Boolean = true
    /**
     * Minutes covered by one row; it must be positive because it is used as a range step and as a
     * divisor. Only setEvents changes it.
     */
    private var interval = 60
    private val handler = DayViewHandler(this)

    init {
        // The public listener setters throw, so the view registers itself through the superclass
        // versions.
        super.setOnClickListener(this)
        super.setOnDragListener(this)
        super.setOnTouchListener(this)
        // Defaults are set first so that any attribute present in the XML overrides them.
        separatorHeight = 1f.toPx()
        intervalViewHeight = 80f.toPx()
        dragColor = context.getAttrColor(R.attr.colorSecondary)
        separatorColor = context.getAttrColor(R.attr.colorOnBackground)
        intervalViewColor = context.getAttrColor(R.attr.colorOnBackground)
        showTimes = true
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.DayView, defStyleAttr, defStyleRes)
            val n: Int = a.indexCount
            for (i in 0 until n) {
                val attr: Int = a.getIndex(i)
                // styleable indices of R.styleable.DayView
                when (attr) {
                    // Index 0 sets the separator height, 1 the drag colour, 2 the separator
                    // colour, 3 the row height, 4 the label colour and 5 whether times are shown.
                    0 -> {
                        separatorHeight = a.getDimensionPixelOffset(attr, separatorHeight)
                    }
                    1 -> {
                        dragColor = a.getColor(attr, dragColor)
                    }
                    2 -> {
                        separatorColor = a.getColor(attr, separatorColor)
                    }
                    3 -> {
                        intervalViewHeight = a.getDimensionPixelOffset(attr, intervalViewHeight)
                    }
                    4 -> {
                        intervalViewColor = a.getColor(attr, intervalViewColor)
                    }
                    5 -> {
                        showTimes = a.getBoolean(attr, true)
                    }
                }
            }
            // Recycling returns the typed array to the system, so no reads may follow this line.
            a.recycle()
        }
        // Drawn last because rows read the sizes, colours and showTimes resolved above; with the
        // default interval of 60 this creates 24 rows.
        drawIntervalViews()
    }

    /**
     * Callbacks registered through setEventListener, which hands the listener to the handler;
     * onItemMoved receives a plain View rather than the DayView.
     */
    interface DayEventListener {
        fun onItemSelected(view: DayView, eventId: String)

        fun onEmptyIntervalSelected(view: DayView, minuteOfDay: Int)

        fun onItemMoved(view: View, eventId: String, minuteOfDay: Int)
    }

    override fun onClick(v: View?) {
        handler.clicked(v)
    }

    override fun onLongClick(v: View?): Boolean {
        return handler.longClick(v)
    }

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (event == null)
            return false

        return when (event.action) {

            // Returning true for DRAG_STARTED is what keeps this view receiving the rest of the
            // drag's events.
            DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED -> {
                true
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                // The handler maps the drag's y position to a minute, and the row for that minute
                // decides where the placeholder goes; if there is no row, the drag is still
                // accepted.
                val minuteOfDay = handler.getMinuteOfDayFromTouchPoint(event.y)
                val intervalView = handler.getIntervalView(minuteOfDay)
                if (intervalView == null)
                    true
                else {
                    // In hourly mode each row is split into halves. With a 200 px row whose top is
                    // at 1000, a y of 1120 is past 1100, so the placeholder is tagged minute + 30,
                    // is 100 px tall and sits 100 px below the row top. Other intervals use the
                    // whole row.
                    val half = interval == 60 && event.y >= intervalView.top + (intervalViewHeight / 2)
                    val placeHolder = createPlaceHolder(minuteOfDay + if (half) 30 else 0)
                    // Constraints are cloned and reapplied on every location event so the
                    // placeholder follows the pointer; it starts right of the time label and runs
                    // to the parent's end.
                    val cs = ConstraintSet()
                    cs.clone(this)
                    cs.connect(placeHolder.id, ConstraintSet.TOP, intervalView.id, ConstraintSet.TOP)
                    cs.connect(placeHolder.id, ConstraintSet.START, intervalView.id, ConstraintSet.END)
                    cs.connect(placeHolder.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                    cs.constrainWidth(placeHolder.id, ConstraintSet.MATCH_CONSTRAINT)
                    cs.constrainHeight(
                        placeHolder.id,
                        if (interval == 60) intervalViewHeight / 2 else intervalViewHeight
                    )
                    cs.setMargin(placeHolder.id, ConstraintSet.TOP, if (half) intervalViewHeight / 2 else 0)
                    cs.applyTo(this)
                    placeHolder.visibility = View.VISIBLE
                    true
                }
            }

            DragEvent.ACTION_DROP -> {
                // The placeholder is hidden before the clip data is passed on, so the indicator
                // disappears whatever the handler does with the drop.
                placeHolder?.visibility = View.GONE
                handler.dropped(event.clipData)
                false
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                // Leaving the view also retags the placeholder with minute -1, replacing the last
                // hovered slot.
                placeHolder?.visibility = View.GONE
                placeHolder?.tag = handler.buildPlaceHolderTag(-1)
                true
            }


            else -> false
        }

    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // The handler's return value decides whether the touch is consumed.
        return handler.touched(event)
    }

    fun setEventListener(listener: DayEventListener) {
        handler.setListener(listener)
    }

    /**
     * Removes only the views the handler reports as appointments; the interval rows stay in place.
     */
    fun clearEvents() {
        handler.getAppointmentViews().forEach {
            removeView(it)
        }
    }

    /**
     * Rebuilds the whole layout for a new event list. Instead of throwing, it returns each event
     * that could not be placed, paired with its error.
     */
    fun setEvents(events: List<DayEvent>, interval: Int = 60): List<Pair<DayEvent, Throwable>> {
        val errors = mutableListOf<Pair<DayEvent, Throwable>>()
        // Stored before redrawing because drawIntervalViews and every position below read it; for
        // example, an interval of 30 yields 48 rows.
        this.interval = interval
        handler.getViews(false).forEach { // remove all the old layouts
            removeView(it)
        }
        drawIntervalViews()
        // The handler turns the events into groups of event-to-tag maps; each group becomes one
        // horizontal chain of cards, and the map values become the card tags.
        val appointmentMap = handler.buildEvents(events)
        val cs = ConstraintSet()
        cs.clone(this)


        appointmentMap.forEach {
            // Holds the id that the next card's start attaches to; it begins at the row's time
            // label and is reset for each group.
            var last = 0;
            it.entries.forEach { entry ->
                try {
                    val appointment = entry.key
                    val layout = buildAppointmentView(entry.key, entry.value)

                    val from = appointment.from.hour * 60 + appointment.from.minute
                    // An end earlier than the start is clamped to minute 1439, so the card runs to
                    // the end of the day.
                    val to =
                        (if (appointment.to.hour * 60 + appointment.to.minute >= from) appointment.to.hour * 60 + appointment.to.minute else 1439)
                    // Rounds the start down to its row; for example, 9:45 is minute 585 and with
                    // interval 60 falls in the row for 540.
                    val fromSlot = (from / interval) * interval
                    // A start with no matching row throws here, before the card is added, so the
                    // event goes into errors and the loop moves on to the next one.
                    val intervalView = handler.getIntervalView(fromSlot) ?: throw Throwable(
                        Localization.translate(
                            "\u0394\u03b5\u03bd \u03bc\u03c0\u03cc\u03c1\u03b5\u03c3\u03b5 \u03bd\u03b1 \u03b5\u03bd\u03c4\u03bf\u03c0\u03b9\u03c3\u03c4\u03b5\u03af \u03b7 \u03ce\u03c1\u03b1 \u03ad\u03bd\u03b1\u03c1\u03be\u03b7\u03c2 %s",
                            appointment.from.hour.toString()
                        )
                    )

                    // Continuing 9:45 to 10:30 with 200 px rows: top = 45 × 200 / 60 = 150 px and
                    // height = 45 × 200 / 60 = 150 px; a zero-length event still gets 1 px.
                    val top = ((from - fromSlot) * intervalViewHeight) / interval
                    val height = (((to - from) * intervalViewHeight) / interval).coerceAtLeast(1)
                    this.addView(layout)

                    // The first card starts after the time label; each later card is linked back
                    // from the previous one, which forms a two-way chain.
                    if (last == 0)
                        last = intervalView.id
                    else
                        cs.connect(last, ConstraintSet.END, layout.id, ConstraintSet.START)
                    // Only the group's last card is pinned to the parent end, which closes the
                    // chain; equal horizontal weights then split the free width evenly.
                    if (entry == it.entries.last())
                        cs.connect(layout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                    cs.connect(layout.id, ConstraintSet.START, last, ConstraintSet.END)
                    cs.connect(layout.id, ConstraintSet.TOP, intervalView.id, ConstraintSet.TOP)
                    cs.setMargin(layout.id, ConstraintSet.TOP, top)
                    cs.constrainHeight(layout.id, height)
                    cs.constrainWidth(layout.id, ConstraintSet.MATCH_CONSTRAINT)
                    cs.setHorizontalWeight(layout.id, 1f)
                    last = layout.id
                } catch (t: Throwable) {
                    errors += entry.key to t
                }
            }

        }
        // All card constraints are applied in one pass, after every card has been added.
        cs.applyTo(this)
        return errors
    }

    /**
     * Returns the pixel offset of a time from the top, counting only row heights. For example,
     * 9:45 with interval 60 and 200 px rows gives 9 × 200 + 150 = 1950; separator heights are not
     * added.
     */
    fun getPositionOf(hour: Int, minute: Int): Int {
        return (hour * 60 + minute).let {
            ((it / interval) * intervalViewHeight) + ((it % interval) * intervalViewHeight) / interval
        }
    }

    /**
     * Outside callers must use setEventListener; these overrides throw for every listener,
     * including null.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        throw Throwable("Listener not supported , use setOnEventListener")
    }

    override fun setOnDragListener(l: OnDragListener?) {
        throw Throwable("Listener not supported , use setOnEventListener")
    }

    override fun setOnTouchListener(l: OnTouchListener?) {
        throw Throwable("Listener not supported , use setOnEventListener")
    }


    /**
     * Adds one separator and one label per interval, from minute 0 up to but not including 1440,
     * chains them top to bottom and applies their constraints together.
     */
    private fun drawIntervalViews() {
        val cs = ConstraintSet()
        cs.clone(this)

        var last = 0;
        (0 until 60 * 24 step interval).forEach {
            val divider = createDivider(it, last, cs)
            last = divider.id
            this.addView(divider)
            val tv = createIntervalView(it, last, cs)
            last = tv.id
            this.addView(tv)
        }
        cs.applyTo(this)

    }

    /**
     * A full-width separator whose top attaches to the previous label's bottom, or to the parent's
     * top when last is 0, the parent id.
     */
    private fun createDivider(dayMinute: Int, last: Int, cs: ConstraintSet): View {
        return View(context).apply {
            tag = this@DayView.handler.buildSeparatorTag(dayMinute)
            setBackgroundColor(separatorColor)
            id = generateViewId()
            cs.constrainHeight(id, separatorHeight)
            cs.constrainWidth(
                id,
                ConstraintSet.MATCH_CONSTRAINT
            )
            cs.connect(
                id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START
            )

            cs.connect(
                id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END
            )
            cs.connect(
                id, ConstraintSet.TOP, last, if (last == 0) ConstraintSet.TOP else ConstraintSet.BOTTOM
            )

        }

    }

    /**
     * Builds the time label for a row: fixed row height, width sized to its text, and top attached
     * the same way as the separator's.
     */
    private fun createIntervalView(minuteOfDay: Int, last: Int, cs: ConstraintSet): TextView {
        return TextView(context).apply {
            tag = this@DayView.handler.buildIntervalTag(minuteOfDay)
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            // The 14 sp size set below replaces this value.
            textSize = 18f
            val endPadding = 8f.toPx()
            setPadding(0, 0, endPadding, 0)
            id = generateViewId()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(intervalViewColor)
            setBackgroundColor(Color.TRANSPARENT)
            cs.constrainHeight(id, intervalViewHeight)
            cs.constrainWidth(
                id,
                ConstraintSet.WRAP_CONTENT
            )
            cs.connect(
                id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START
            )
            cs.connect(
                id, ConstraintSet.TOP, last, if (last == 0) ConstraintSet.TOP else ConstraintSet.BOTTOM
            )

            // Minute 570 becomes "09:30"; with showTimes off the label is empty but keeps its row
            // height.
            text = if (showTimes) {
                String.format(Locale.ENGLISH, "%02d", (minuteOfDay / 60) % 24) + ":" + String.format(
                    Locale.ENGLISH, "%02d", minuteOfDay % 60
                )
            } else ""
        }
    }


    /**
     * Creates the placeholder on first use and afterwards only retags the existing view with the
     * new minute, so at most one placeholder is added.
     */
    private fun createPlaceHolder(minute: Int): View {
        placeHolder?.let {
            it.tag = handler.buildPlaceHolderTag(minute)
            return it
        }
        val placeholder = View(context).apply {
            tag = this@DayView.handler.buildPlaceHolderTag(minute)
            id = generateViewId()
            setBackgroundColor(dragColor)
            placeHolder = this
        }
        this.addView(placeholder)
        return placeholder
    }

    /**
     * Inflates a card with this view as parent for layout params but does not attach it, because
     * setEvents adds it; the tag comes from the handler's map value.
     */
    private fun buildAppointmentView(appointment: DayEvent, tag: Any?): View {
        return LayoutInflater.from(context).inflate(R.layout.list_item_day, this, false).apply {
            id = generateViewId()
            this.tag = tag
            val title: TextView = findViewById(R.id.list_item_day_title)
            val subTitle: TextView = findViewById(R.id.list_item_day_text1)
            val icon: ImageView = findViewById(R.id.list_item_day_icon)
            val status: ImageView = findViewById(R.id.list_item_day_status)
            val indicator: View = findViewById(R.id.list_item_day_indicator)
            val priority: ImageView = findViewById(R.id.list_item_day_priority)
            title.text = appointment.title
            // Turns literal backslash-n sequences in the subtitle into real line breaks.
            subTitle.text = appointment.subtitle.replace("\\n", "\n")
            indicator.setBackgroundColor(appointment.color)
            val iconRes = appointment.icon
            if (iconRes != null) {
                icon.visibility = View.VISIBLE
                icon.setColorFilter(appointment.color)
                icon.setImageResource(iconRes)
            } else {
                icon.visibility = View.GONE
            }

            // the status icon is only shown for cancelled or finished events
            status.visibility = if (!appointment.cancelled && !appointment.finished) View.GONE else View.VISIBLE
            status.setColorFilter(appointment.color)

            // Cancelled takes precedence over finished when both are set: the clear icon is shown,
            // otherwise the check icon.
            if (appointment.cancelled) {
                status.setImageResource(R.drawable.ic_clear)
            } else if (appointment.finished) {
                status.setImageResource(R.drawable.ic_check)
            }

            // Priority 1 shows a downward arrow, 3 an exclamation mark, and 4 the same mark in the
            // error colour; any other value, including null, hides the icon.
            when (appointment.priority) {
                1 -> {
                    priority.visibility = View.VISIBLE
                    priority.setImageResource(R.drawable.ic_arrow_downward)
                    priority.setColorFilter(context.getAttrColor(R.attr.colorOnBackground))
                }
                3 -> {
                    priority.visibility = View.VISIBLE
                    priority.setImageResource(R.drawable.ic_exclamation)
                    priority.setColorFilter(context.getAttrColor(R.attr.colorOnBackground))
                }
                4 -> {
                    priority.visibility = View.VISIBLE
                    priority.setImageResource(R.drawable.ic_exclamation)
                    priority.setColorFilter(context.getAttrColor(R.attr.colorError))
                }
                else -> priority.visibility = View.GONE
            }

            // Card clicks and long clicks go to this view, and from there to the handler along
            // with the card itself.
            setOnClickListener(this@DayView)
            setOnLongClickListener(this@DayView)
        }
    }
}
