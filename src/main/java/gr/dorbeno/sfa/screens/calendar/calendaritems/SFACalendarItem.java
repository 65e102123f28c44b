/*
 * Calendar item that stores the cursor's current row as a CursorRow when setData is called and
 * returns it from getData; it is null until then.
 */
package gr.dorbeno.sfa.screens.calendar.calendaritems;

import android.database.Cursor;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.ui.calendar.data.CalendarItem;

public class SFACalendarItem extends CalendarItem {

    private CursorRow mData;

    @Override
    public void setData(Cursor c) {
        mData = CursorUtils.getRow(c);
    }

    public CursorRow getData() {
        return mData;
    }
}
