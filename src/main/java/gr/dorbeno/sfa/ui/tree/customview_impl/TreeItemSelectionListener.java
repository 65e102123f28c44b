/*
 * Receives selection outcomes from the tree: no selection, a selected row with its key column and
 * value, or a long press at a point.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl;

import android.graphics.PointF;

import gr.dorbeno.sfa.db.cursor.CursorRow;

public interface TreeItemSelectionListener {
    void onNoSelection();

    void onItemSelected(CursorRow itemRow, String keyColumn, String keyValue);

    void onItemLongPressed(CursorRow itemRow, PointF point, String keyColumn, String keyValue);

}
