/*
 * Holds a key, a data value and an ordered list of child nodes, plus flags for whether its
 * children are hidden and whether new children go first. FlatTree walks these children to number
 * display rows, and getChildrenCount gives how many rows the children produce.
 */
package gr.dorbeno.sfa.ui.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A node containing all the children.
 */
public class FlatTreeNode<T> {

    String key;
    T data;

    int mCount = -1;
    ArrayList<FlatTreeNode<T>> children = new ArrayList<>();
    private boolean mCollapsed;
    private boolean mPutChildOnTop;

    public FlatTreeNode() {
    }

    public FlatTreeNode(String key, T data) {
        this();
        set(key, data);
    }

    /**
     * Linear search that returns the first child with an equal key; a null key matches only a
     * child whose key is null.
     */
    public FlatTreeNode<T> getChild(String childKey) {
        for (FlatTreeNode<T> c : children) {
            if ((c.key != null && c.key.equals(childKey)) || (c.key == null && childKey == null)) {
                return c;
            }
        }
        return null;
    }

    public void addChild(FlatTreeNode<T> child) {
        if (isPutChildOnTop()) {
            children.add(0, child);
        } else {
            children.add(child);
        }
    }

    public void set(String key, T data) {
        this.key = key;
        this.data = data;
    }

    /**
     * Each child counts one, plus its own count when it is not collapsed; this node's own collapse
     * state is not consulted. Children x (collapsed, 3 below) and y (open, 2 leaves) give 2 + 0 +
     * 2 = 4.
     */
    public int getChildrenCount() {
        int tot = 0;
        for (FlatTreeNode<T> n : children) {
            if (!n.isCollapsed()) {
                tot += n.getChildrenCount();
            }
        }
        return tot + children.size();
    }

    /**
     * Looks only at direct children by list index; an index past the end gives null.
     */
    public T getData(int position) {
        if (position < children.size()) {
            return children.get(position).data;
        }
        return null;
    }

    public T getNodeData() {
        return data;
    }

    /**
     * Collections.sort is stable, so children with equal keys keep their insertion order.
     */
    public void sortChildren() {
        Collections.sort(children, new Comparator<FlatTreeNode<T>>() {
            @Override
            public int compare(FlatTreeNode<T> lhs, FlatTreeNode<T> rhs) {
                // Nodes with a null key compare equal to each other and sort before named nodes.
                String l = lhs == null ? null : lhs.key;
                String r = rhs == null ? null : rhs.key;
                if (l != null && r != null) {
                    return l.compareTo(r);
                }
                if (l == null && r == null) {
                    return 0;
                }
                return l == null ? -1 : 1;
            }
        });
    }

    public void setCollapsed(boolean collapsed) {
        mCollapsed = collapsed;
    }

    public boolean isCollapsed() {
        return mCollapsed;
    }

    /**
     * Returns the live list, so changes made by callers alter this node.
     */
    public ArrayList<FlatTreeNode<T>> getChildren() {
        return children;
    }

    public String getKey() {
        return key;
    }

    public void clear() {
        children.clear();
    }

    public void removeChildAt(int childIndex) {
        children.remove(childIndex);
    }

    public boolean isPutChildOnTop() {
        return mPutChildOnTop;
    }

    public void setPutChildOnTop(boolean on) {
        mPutChildOnTop = on;
    }
}
