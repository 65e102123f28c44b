/*
 * Flattens a GenericTreeNode hierarchy into one depth-first list and shows it in a RecyclerView,
 * recomputing the visible rows on every count, bind and click from showRoot, allowLeaves and each
 * node's isVisible flag. setRoot must run first, because it fills the list and fixes index 0 as
 * the root. Taps on a row or its checkbox go from TreeViewHolder back to itemClicked with the
 * adapter position. itemClicked resolves the node, moves focus, updates the selected-id set or
 * expansion, and redraws every row. Selection is kept as data ids, and the listener receives the
 * matching nodes in tree order.
 */
package gr.dorbeno.sfa.ui.expandabletree

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree.TreeListItem
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.structs.GenericTreeNode

class ExpandableTreeAdapter<T : TreeListItem>(
        private val multiSelect: Boolean,
        private val allowLeaves: Boolean,
        private val showRoot: Boolean
) : RecyclerView.Adapter<ExpandableTreeAdapter.TreeViewHolder<T>>() {

    /**
     * Every node of the tree in pre-order, hidden ones included; after setRoot index 0 is the
     * root, which isRoot and getVisibleNodes rely on.
     */
    private val mItems: MutableList<GenericTreeNode<T>> = mutableListOf()
    private var mFocusedNodeId: String? = null
    /**
     * Selection is stored by id, so currentlySelectedItems and the listener rebuild it from
     * whatever nodes mItems holds now.
     */
    private val mSelectedNodes: MutableSet<String> = LinkedHashSet()
    private var mSelectionListener: ((List<GenericTreeNode<T>>) -> Unit)? = null

    /**
     * Follows mItems order, not the order of selection, and leaves out ids that match no node in
     * the list.
     */
    val currentlySelectedItems: List<GenericTreeNode<T>>
        get() = mItems.filter { it.data.id in mSelectedNodes }

    fun setRoot(root: GenericTreeNode<T>) {
        // Neither the selected ids nor the focused id are reset here, so ids from an earlier tree
        // stay selected or focused if they reappear.
        mItems.clear()
        root.setExpanded(true)
        mItems.add(root)
        addAllChildrenFrom(root)
        notifyDataSetChanged()
    }

    fun setFocusedNode(node: GenericTreeNode<T>) {
        mFocusedNodeId = node.data.id
        notifyDataSetChanged()
    }

    fun clear() {
        mSelectedNodes.clear()
        notifyDataSetChanged()
        // After clear the set is empty, so the listener always gets an empty list here.
        mSelectionListener?.invoke(mItems.filter { it.data.id in mSelectedNodes })
    }

    fun remove(id: String) {
        mSelectedNodes.remove(id)
        notifyDataSetChanged()
        mSelectionListener?.invoke(mItems.filter { it.data.id in mSelectedNodes })
    }

    fun setOnSelectionChangeListener(listener: ((List<GenericTreeNode<T>>) -> Unit)?) {
        mSelectionListener = listener
    }


    /**
     * Pre-order recursion: each parent is added before its subtree, which gives the top-to-bottom
     * display order.
     */
    private fun addAllChildrenFrom(root: GenericTreeNode<T>) {
        for (node in root.childNodes) {
            mItems.add(node)
            addAllChildrenFrom(node)
        }
    }

    // When the root is hidden, its direct children are always shown
    private fun getVisibleNodes() =
            mItems.filter {
                // Cases are checked in order. The root row shows only when showRoot is true. With
                // the root hidden, its direct children always show, even when they are leaves and
                // allowLeaves is false. Any other node needs isVisible, and it must not be a leaf
                // unless allowLeaves is set.
                when {
                    it.parent == null -> showRoot
                    !showRoot && it.parent == mItems.first() -> true
                    else -> it.isVisible && (allowLeaves || !it.isLeaf())
                }
            }

    override fun getItemCount(): Int {
        // The visible list is rebuilt by filtering all of mItems on each call, so position lookups
        // here and in bind and click always use the current state.
        return getVisibleNodes().size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TreeViewHolder<T> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tree_category_view, parent, false)
        return TreeViewHolder(view, multiSelect, allowLeaves, this::itemClicked)
    }

    override fun onBindViewHolder(holder: TreeViewHolder<T>, position: Int) {
        val node = getVisibleNodes()[position]
        holder.update(node, node.data.id == mFocusedNodeId, node.data.id in mSelectedNodes, isRoot(node))
    }

    /**
     * checked is null for a tap on the row and carries the checkbox's new state for a tap on the
     * checkbox.
     */
    fun itemClicked(position: Int, checked: Boolean?) {
        val node = getVisibleNodes()[position]
        mFocusedNodeId = node.data.id
        if (checked != null) { // user clicked on checkbox
            selectedItem(node, checked)
        } else {
            // Single-select clears before adding, so a second tap on the same node keeps it
            // selected and only flips its expansion.
            if (!multiSelect) {
                mSelectedNodes.clear()
                selectedItem(node, true)
                toggleItem(node)
            } else {
                when {
                    node.isLeaf() -> { // user clicked on leaf in multiselect
                        selectedItem(node, node.data.id !in mSelectedNodes)
                    }
                    !node.getChildrenAreLeaves() -> { // user clicked on node
                        toggleItem(node)
                    }
                    allowLeaves -> { // user clicked on node with leafs
                        toggleItem(node)
                    }
                    else -> { // leaves are hidden - select/deselect the node itself
                        selectedItem(node, node.data.id !in mSelectedNodes)
                    }
                }
            }
        }
        notifyDataSetChanged()
    }


    private fun toggleItem(item: GenericTreeNode<T>) {
        // The root never collapses, so its expanded state stays as setRoot left it.
        if (!isRoot(item)) {
            item.toggleExpanded()
        }
    }

    private fun selectedItem(item: GenericTreeNode<T>, checked: Boolean) {
        val data = item.data
        if (checked) {
            mSelectedNodes.add(data.id)
        } else {
            mSelectedNodes.remove(data.id)
        }
        mSelectionListener?.invoke(currentlySelectedItems)
    }

    private fun isRoot(node: GenericTreeNode<T>): Boolean {
        // A node counts as the root only when it is equal to the first entry of mItems; on an
        // empty list nothing is the root.
        return mItems.size > 0 && mItems[0] == node
    }

    class TreeViewHolder<T : TreeListItem>(view: View,
                                           private val multiSelect: Boolean,
                                           private val allowLeafs: Boolean,
                                           private val clickListener: (Int, Boolean?) -> Unit) : RecyclerView.ViewHolder(view) {
        private var padding: Int = 0
        private val toggle: ImageView = view.findViewById(R.id.item_tree_category_view_image)
        private val title: TextView = view.findViewById(R.id.item_tree_category_view_title)
        private val check: CheckBox = view.findViewById(R.id.item_tree_category_view_check)


        init {
            view.setOnClickListener {
                // The position can be NO_POSITION while the row is being removed or rebound, so
                // such clicks are dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener(adapterPosition, null)
                }
            }
            toggle.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground), PorterDuff.Mode.SRC_IN)
            check.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // A CheckBox has already toggled when its click listener runs, so isChecked is
                    // the state the user just chose.
                    clickListener(adapterPosition, check.isChecked)
                }
            }
        }


        fun update(node: GenericTreeNode<T>, focused: Boolean, selected: Boolean, root: Boolean) {
            title.text = node.data.title ?: "---"
            // Indents levels 1 to 4 with 0, 3, 6 or 9 spaces; for example a level-3 node titled
            // "Tea" is shown as six spaces followed by "Tea". Deeper levels get no spaces.
            val extraSpace = when (node.level) {
                1 -> 0
                2 -> 3
                3 -> 6
                4 -> 9
                else -> 0
            }
            title.text = " ".repeat(extraSpace) + title.text
            if (padding == 0) {
                val r = itemView.context.resources
                r.getDimension(R.dimen.padding)
            }
            itemView.setPaddingRelative(node.level * padding, 0, 0, 0)
            // The root has no arrow at all. Nodes that cannot expand get INVISIBLE, which keeps
            // the arrow's space so titles stay aligned.
            if (root) {
                toggle.visibility = View.GONE
            } else if (node.isLeaf() || node.getChildrenAreLeaves() && !allowLeafs) {
                toggle.visibility = View.INVISIBLE
            } else {
                if (node.isExpanded) {
                    toggle.visibility = View.VISIBLE
                    toggle.setImageResource(R.drawable.ic_arrow_down)
                } else {
                    toggle.visibility = View.VISIBLE
                    toggle.setImageResource(R.drawable.ic_arrow_right)
                }
            }
            when {
                // A marked node wins over focus, and the focus colour is used only in
                // single-select mode.
                node.isMarked -> itemView.setBackgroundColor(Color.GRAY)
                !multiSelect && focused -> itemView.setBackgroundColor(itemView.context.getAttrColor(R.attr.colorSecondary))
                else -> itemView.setBackgroundColor(Color.TRANSPARENT)
            }
            // The checkbox exists only in multi-select mode, and it shows the checked state only
            // there.
            check.visibility = if (multiSelect) View.VISIBLE else View.GONE
            check.isChecked = multiSelect && selected
        }
    }
}
