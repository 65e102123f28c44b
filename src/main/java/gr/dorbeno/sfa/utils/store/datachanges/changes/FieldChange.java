/*
 * One column edit: applyTo writes the stored value into that column of the given row and returns
 * the same row.
 */
package gr.dorbeno.sfa.utils.store.datachanges.changes;

import gr.dorbeno.sfa.db.cursor.CursorRow;

public class FieldChange extends DataChange {
    final String column;
    final Object mValue;

    public FieldChange(String column, Object value) {
        this.column = column;
        mValue = value;
    }

    @Override
    public CursorRow applyTo(CursorRow cursorRow) {
        cursorRow.put(column, mValue);
        return cursorRow;
    }
}
