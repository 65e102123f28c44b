/*
 * Public CursorRowDecorator subclass that adds no behavior.
 */
package gr.dorbeno.sfa.db.cursor.storeutils;

import gr.dorbeno.sfa.db.cursor.CursorRow;

public class StoreItemData extends CursorRowDecorator {
    public StoreItemData(CursorRow data) {
        super(data);
    }
}
