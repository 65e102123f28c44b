/*
 * Flattens a tree rooted at mHead into numbered list rows. Each child of mHead takes one row and
 * is followed by its own children when it is not collapsed. Positions are recomputed by walking
 * the nodes on every call, so collapsing or expanding a node shifts every later position. addItem,
 * removeItem and headerToggled do nothing here and are hooks for subclasses that fill mHead.
 */
package gr.dorbeno.sfa.ui.tree;

import java.util.ArrayList;

public class FlatTree<T> {

    /**
     * Only stored and returned here; the adapter sets it just before calling addItem.
     */
    private boolean mPutItemOnTop;
    protected FlatTreeNode<T> mHead = new FlatTreeNode<>();
    protected ArrayList<T> mSourceData = new ArrayList<>();

    public int getLinesCount() {
        return mHead != null ? mHead.getChildrenCount() : 0;
    }

    public T getData(int position) {
        FlatTreeNode<T> n = getNodeAt(position);
        return n != null ? n.data : null;
    }

    /**
     * Walks two levels in display order. For head children A (a1, a2) and collapsed B (b1), the
     * positions are A=0, a1=1, a2=2 and B=3, while 4 or -1 gives null.
     */
    public FlatTreeNode<T> getNodeAt(int position) {
        if (mHead != null) {
            int count = 0;
            for (FlatTreeNode<T> node : mHead.children) {
                if (count == position) {
                    return node;
                }
                count++;
                if (!node.isCollapsed()) {
                    for (FlatTreeNode<T> c : node.children) {
                        if (count == position) {
                            return c;
                        }
                        count++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A row is a header only if its node has children, so a childless top-level node counts as a
     * data row.
     */
    public boolean isHeader(int position) {
        FlatTreeNode<T> node = getNodeAt(position);
        return node != null && node.children.size() > 0;
    }

    public boolean isHeader1(int position) {
        if (mHead != null) {
            int totalPos = 0;
            for (int iTop = 0; iTop < mHead.children.size(); iTop++) {
                FlatTreeNode<T> n = mHead.children.get(iTop);
                if (position == 0) {
                    return true;
                }
                totalPos++;
                position--;
                int count = n.getChildrenCount();
                if (position < count) {
                    return false;
                }
                position -= count;
            }
        }
        return false;
    }

    /**
     * Returns -1 after collapsing, 1 after expanding and 0 for a childless node; the position must
     * resolve to a node.
     */
    final int toggle(int position) {
        FlatTreeNode<T> n = getNodeAt(position);
        if (n.children.size() > 0) {
            n.setCollapsed(!n.isCollapsed());
            headerToggled(n);
            return n.isCollapsed() ? -1 : 1;
        }
        return 0;
    }

    protected void headerToggled(FlatTreeNode<T> n) {
    }

    public boolean ismPutItemOnTop() {
        return mPutItemOnTop;
    }

    public void setmPutItemOnTop(boolean mPutItemOnTop) {
        this.mPutItemOnTop = mPutItemOnTop;
    }

    public void addItem(T data) {
    }

    public void removeItem(T data) {
    }
}
