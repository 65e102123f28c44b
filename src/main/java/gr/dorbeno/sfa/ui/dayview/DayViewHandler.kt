/*
 * Turns touches on a DayView's child views into calls on the registered DayEventListener by
 * reading the ViewTags stored as each child's tag. Taps on appointments, taps on empty space,
 * long-press drags and drops onto a placeholder each map to a listener call. touched must see
 * ACTION_DOWN before clicked can turn an empty-area tap into a minute, because both share
 * lastTouch. It also builds the tags the view attaches to children and groups appointments that
 * overlap in time.
 */
package gr.dorbeno.sfa.ui.dayview

import android.content.ClipData
import android.content.ClipDescription
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.children
import kotlin.math.abs

class DayViewHandler(private val view: DayView) {

    /**
     * Every lookup below goes by the tag's type, so a child with any other tag is ignored.
     */
    sealed class ViewTags {
        data class Appointment(val event: DayEvent) : ViewTags()
        data class Separator(val minute: Int) : ViewTags()
        data class Interval(val minute: Int) : ViewTags()
        data class PlaceHolder(val minute: Int) : ViewTags()
    }

    private var listener: DayView.DayEventListener? = null
    /**
     * Set on ACTION_DOWN and cleared when the finger moves more than 32 px before lifting, so a
     * drag is not treated as a tap on empty space.
     */
    private var lastTouch: PointF? = null

    //region Interaction Listener

    fun clicked(v: View?) {
        val appointment = ((v?.tag as? ViewTags.Appointment))
        val pos = lastTouch
        if (appointment != null) {
            listener?.onItemSelected(view, appointment.event.id)
        } else {
            // An empty-area tap counts only when the DayView itself was clicked and a down point
            // is still recorded.
            if (v == view && pos != null) {
                val minute = getMinuteOfDayFromTouchPoint(pos.y)
                listener?.onEmptyIntervalSelected(view, minute)
            }
        }
    }

    fun touched(event: MotionEvent?): Boolean {
        val pos = lastTouch
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            lastTouch = PointF(event.x, event.y)
        } else if (event != null && event.action == MotionEvent.ACTION_UP && pos != null) {
            val diff = 32f
            // For example, down at (10,10) and up at (50,12) gives dx = 40 > 32, so the tap
            // position is dropped.
            if (abs(event.x - pos.x) > diff || abs(event.y - pos.y) > diff) {
                lastTouch = null
            }
        }
        // Returns false so the event is not consumed and the normal click and long-click handling
        // still run.
        return false
    }

    fun longClick(v: View?): Boolean {
        val tag = (v?.tag as? ViewTags.Appointment)
        if ( tag != null)  {
            val event = tag.event
            if (event != null) {
                // The clip carries the event id as text, and dropped reads it back from item 0.
                val item = ClipData.Item(event.id)
                val dragData = ClipData(
                    event.title, arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                    item
                )

                // Any failure to start the drag is swallowed, and the long click is still reported
                // as handled.
                try {
                    ViewCompat.startDragAndDrop(v, dragData, View.DragShadowBuilder(v), null, 0)
                } catch (_: Throwable) {
                }

                return true
            }
        }
        return false
    }

    //endregion

    fun dropped(clipData: ClipData?) {
        if (clipData == null) return

        val id = clipData.getItemAt(0).text?.toString()
        // The target minute comes from the first PlaceHolder child, not from the drop coordinates,
        // and with no placeholder the drop is ignored.
        val placeholder = view.children.mapNotNull { (it.tag as? ViewTags.PlaceHolder) }
            .firstOrNull()

        if (placeholder != null && id != null) {
            listener?.onItemMoved(
                view, id,
                placeholder.minute
            )
        }
    }

    fun setListener(listener: DayView.DayEventListener) {
        this.listener = listener
    }

    /**
     * Each overlap group becomes a map from each event to its Appointment tag.
     */
    fun buildEvents(events: List<DayEvent>): List<Map<DayEvent, Any>>
            = calculateConflicts(events.map { ViewTags.Appointment(it) }).map { it.associateBy { it.event } }

    fun buildSeparatorTag(dayMinute: Int): Any = ViewTags.Separator(dayMinute)
    fun buildIntervalTag(minute: Int): Any = ViewTags.Interval(minute)
    fun buildPlaceHolderTag(minute: Int): Any = ViewTags.PlaceHolder(minute)

    fun getAppointmentViews(): List<View> {
        return view.children.filter { it.tag is ViewTags.Appointment }.toList()
    }

    fun getViews(includePlaceHolder: Boolean = true): List<View> {
        return view.children.filter { it.tag !is ViewTags.PlaceHolder || includePlaceHolder }.toList()
    }

    /**
     * Each new appointment joins the group it overlaps, or merges every group it overlaps into one
     * group appended at the end. Example: A 9–10 gives [A], and B 11–12 gives [A],[B]. Then C
     * 9:30–11:30 overlaps both, so the result becomes [A,B,C].
     */
    internal fun calculateConflicts(data: List<ViewTags.Appointment>): List<List<ViewTags.Appointment>> {
        val result = mutableListOf<MutableList<ViewTags.Appointment>>()

        // for each item
        for (newAppointment in data) {
            val conflicts = mutableListOf<MutableList<ViewTags.Appointment>>()
            // find all levels that have appointments in the same time interval
            for (list in result) {
                for (appointment in list) {
                    // Ranges are treated as half-open, so one appointment ending at 10 and another
                    // starting at 10 do not conflict.
                    if (appointment.event.to > newAppointment.event.from && appointment.event.from < newAppointment.event.to) {
                        conflicts.add(list)
                        // One overlapping appointment is enough to mark the whole group, so the
                        // scan moves on to the next group.
                        break
                    }
                }
            }

            if (conflicts.isEmpty()) {
                // it's a new level at the end
                result.add(mutableListOf(newAppointment))
            } else if (conflicts.size == 1) {
                // add to existing level
                conflicts.first().add(newAppointment)
            } else {
                // multiple levels conflict, merge them all into one group
                val group = mutableListOf<ViewTags.Appointment>()
                result.removeAll(conflicts)
                for (conflict in conflicts) {
                    group.addAll(conflict)
                }
                group.add(newAppointment)
                result.add(group)
            }
        }

        return result
    }

    /**
     * Picks the largest Interval minute among children whose top lies above y, or returns -1 if
     * there is none. Example: intervals 480 at y=0 and 540 at y=100, with y=150, give 540.
     */
    fun getMinuteOfDayFromTouchPoint(y: Float): Int {
        var minute = -1
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            val tag = child?.tag as? ViewTags.Interval
            if (child != null && tag != null) {
                val intervalMinute = tag.minute
                if (y > child.y && intervalMinute > minute) {
                    minute = intervalMinute
                }
            }
        }

        return minute
    }

    /**
     * Returns null when no Interval child has exactly this minute.
     */
    fun getIntervalView(minute: Int): View? =
        view.children.firstOrNull {
            (it.tag as? ViewTags.Interval)?.minute == minute
        }
}
