/*
 * Supplies base behavior for tree layout behaviors. The layout is chosen from the row alone and
 * the selected flag is ignored, and tapping a row changes nothing. A selection listener whose
 * callbacks do nothing is built at construction and returned by getSelectionListener. Subclasses
 * still have to implement selectRow and unselectAllRows.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors;

import android.content.Context;
import android.graphics.PointF;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.tree.customview_impl.TreeItemSelectionListener;
import gr.dorbeno.sfa.utils.store.Store;

public abstract class DefaultLayoutBehavior extends LayoutBehavior {

    private TreeItemSelectionListener mListener;

    public DefaultLayoutBehavior() {

        // Runs from the constructor, so an override in a subclass executes before that subclass's
        // own field initializers have run.
        createItemListener();

    }

    @Override
    public int selectLayout(Context context, CustomLayoutGroupDefinition def, CursorRow row, boolean selected) {

        return def.selectLayout(row);

    }

    protected void createItemListener() {

        mListener = new TreeItemSelectionListener() {
            @Override
            public void onItemLongPressed(CursorRow row, PointF point, String keyColumn, String keyValue) {

            }

            @Override
            public void onItemSelected(CursorRow row, String keyColumn, String keyValue) {

            }

            @Override
            public void onNoSelection() {

            }
        };
    }

    @Override
    public void actOnSelection(Store store, CursorRow row, int position) {
        // Nothing to do
    }

    public TreeItemSelectionListener getSelectionListener() {

        return mListener;

    }
}
