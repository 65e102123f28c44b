/*
 * Base for one edit that applyTo replays onto a row.
 */
package gr.dorbeno.sfa.utils.store.datachanges.changes;

import gr.dorbeno.sfa.db.cursor.CursorRow;

public abstract class DataChange {

    public abstract CursorRow applyTo(CursorRow data);
}
