/*
 * Builds a flat tree of CursorRow nodes from a database cursor. Every row is kept in mSourceData
 * as the master list, and the node hierarchy under mHead is rebuilt from that list. Without
 * grouping, each row is a direct child of mHead, keyed by the mDataKey column. After groupBy, rows
 * hang under one header node per distinct group value, and each header row also carries summed
 * columns. addItem and removeItem edit mSourceData first, then either patch mHead directly or
 * rerun the stored grouping.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl;

import android.database.Cursor;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.ui.tree.FlatTree;
import gr.dorbeno.sfa.ui.tree.FlatTreeNode;
import gr.dorbeno.sfa.ui.tree.grouping.GroupSumColumnDefinition;
import gr.dorbeno.sfa.ui.tree.grouping.TreeGroupingDefinition;
import gr.dorbeno.sfa.utils.log.LogCat;

public class CursorTree extends FlatTree<CursorRow> {

    /**
     * Column whose string value becomes each row node's key, and the column removeItem matches
     * rows by.
     */
    private final String mDataKey;
    /**
     * Null until groupBy runs; once set, addItem and removeItem rebuild all groups instead of
     * editing mHead's children directly.
     */
    private TreeGroupingDefinition mGroupingDefinition;

    /**
     * Lets a caller supply the row that header sums read for a node, in place of the node's own
     * data.
     */
    public interface LatestDataStore {
        CursorRow getLatestDataForNode(FlatTreeNode<CursorRow> node);
    }

    public CursorTree(String key) {
        mDataKey = key;
    }

    /**
     * Appends without clearing mSourceData or mHead, so a second call adds the rows again; an
     * empty cursor adds nothing because moveToFirst fails. The node holds data.copy(), while
     * mSourceData keeps the row object itself.
     */
    public void fillFromCursor(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                CursorRow data = CursorUtils.getRow(cursor);
                mSourceData.add(data);
                mHead.addChild(new FlatTreeNode<>(data.getString(mDataKey), data.copy()));
            } while (cursor.moveToNext());
        }
    }

    /**
     * Builds a definition that sets only groupColumn, so any sums come from the definition's
     * defaults.
     */
    public void groupBy(String column) {
        TreeGroupingDefinition groupDef = new TreeGroupingDefinition();
        groupDef.groupColumn = column;
        groupBy(groupDef);
    }

    /**
     * Rebuilds mHead from mSourceData, so it is rerun after every add or remove. Rows with the
     * same group value share one header found by getChild. For example, group values A, B, A give
     * header A with 2 children and header B with 1. Each header's row holds _is_header_ = "1" plus
     * the group value.
     */
    public void groupBy(TreeGroupingDefinition groupingDefinition) {
        mGroupingDefinition = groupingDefinition;
        String column = groupingDefinition.groupColumn;

        // Clearing is required because this reruns on each change; without it, old headers and
        // rows would stay alongside the new ones.
        mHead.clear();
        for (CursorRow data : mSourceData) {
            FlatTreeNode<CursorRow> newNode = new FlatTreeNode<>(data.getString(mDataKey), data.copy());

            String valueToFind = data.getString(column);
            FlatTreeNode<CursorRow> treeGroup = mHead.getChild(valueToFind);

            if (treeGroup == null) {
                CursorRow groupHeaderData = new CursorRow();
                groupHeaderData.put("_is_header_", "1");
                groupHeaderData.put(column, valueToFind);
                treeGroup = new FlatTreeNode<>(valueToFind, groupHeaderData.copy());
                mHead.addChild(treeGroup);
            }
            treeGroup.addChild(newNode);
        }

        mHead.sortChildren();
        for (FlatTreeNode<CursorRow> node : mHead.getChildren()) {
            LogCat.log(() -> node.getKey() + ": " + node.getChildren().size());
        }

        // A null store makes the sums read each child's own node data.
        calculateAllHeadersData(null);
    }

    /**
     * Removes the first source row whose mDataKey value equals the item's. Without grouping, it
     * also drops the first top-level node with that key. With grouping, it regroups even when no
     * row matched.
     */
    @Override
    public void removeItem(CursorRow item) {
        for (int i = 0; i < mSourceData.size(); i++) {
            CursorRow data = mSourceData.get(i);
            String nodeKey = data.getString(mDataKey);

            if (item.getString(mDataKey).equals(nodeKey)) {
                mSourceData.remove(i);

                if (mGroupingDefinition == null) {
                    for (int k = 0; k < mHead.getChildren().size(); k++) {
                        FlatTreeNode<CursorRow> node = mHead.getChildren().get(k);
                        CursorRow rowData = node.getNodeData();
                        if (rowData.getString(mDataKey).equals(nodeKey)) {
                            mHead.removeChildAt(k);
                            break;
                        }
                    }
                }
                break;
            }
        }
        if (mGroupingDefinition != null) {
            groupBy(mGroupingDefinition);
        }
    }

    /**
     * Where the row lands in mSourceData follows ismPutItemOnTop. mHead gets the same flag, so the
     * ungrouped addChild places the node at the matching end.
     */
    @Override
    public void addItem(CursorRow item) {
        if (ismPutItemOnTop()) {
            mSourceData.add(0, item);
        } else {
            mSourceData.add(item);
        }
        mHead.setPutChildOnTop(ismPutItemOnTop());
        if (mGroupingDefinition != null) {
            groupBy(mGroupingDefinition);
        } else {
            mHead.addChild(new FlatTreeNode<>(item.getString(mDataKey), item.copy()));
        }
    }

    /**
     * Only runs once a grouping is set; it treats every top-level child as a header. For each
     * header and each sum definition, it adds the children's float values for the column and
     * stores the total under the alias. For example, children with qty 2.5 and 1.0 under alias
     * total give the header total = 3.5.
     */
    void calculateAllHeadersData(LatestDataStore store) {
        if (mHead != null && mGroupingDefinition != null) {
            for (FlatTreeNode<CursorRow> node : mHead.getChildren()) {
                for (GroupSumColumnDefinition sumDef : mGroupingDefinition.sumColumns) {
                    float sum = 0;
                    for (FlatTreeNode<CursorRow> child : node.getChildren()) {
                        // A non-null store can substitute newer row data, so the sums reflect
                        // edits not yet in the node.
                        CursorRow dataToUse = store != null ? store.getLatestDataForNode(child) : child.getNodeData();
                        sum += dataToUse.getFloat(sumDef.getColumn());
                    }
                    node.getNodeData().put(sumDef.getAlias(), sum);
                }
            }
        }
    }

    /**
     * Mirrors the node's collapse state into its row under _is_collapsed, where code reading the
     * row can see it.
     */
    @Override
    protected void headerToggled(FlatTreeNode<CursorRow> node) {
        node.getNodeData().put("_is_collapsed", node.isCollapsed());
    }
}
