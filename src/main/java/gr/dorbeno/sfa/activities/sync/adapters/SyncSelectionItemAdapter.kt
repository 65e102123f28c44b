/*
 * Shows the sync selection screen as a RecyclerView of upload groups, upload entities and download
 * options, each drawn from a SyncSelectionItem. ListAdapter diffs submitted lists with
 * DiffCallback, which pairs rows only when they share an id and a subtype. ViewHolder.update sets
 * the status mark, indent, checkbox, title and card shape from the item's type and fields. A click
 * on any row sends its id to the select callback; toggling, expanding and rebuilding the list all
 * happen in the caller, which then submits a new list.
 */
package gr.dorbeno.sfa.activities.sync.adapters

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.sync.model.SyncSelectionItem
import gr.dorbeno.sfa.utils.getAttrColor

class SyncSelectionItemAdapter(
    private val select: (String) -> Unit
) : androidx.recyclerview.widget.ListAdapter<SyncSelectionItem, SyncSelectionItemAdapter.ViewHolder>(
    DiffCallback()
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_sync_selection, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.update(getItem(position))
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val mark = v.findViewById<ImageView>(R.id.sync_item_mark)
        private val indent: View = v.findViewById(R.id.sync_item_indent)
        private val selection = v.findViewById<ImageView>(R.id.sync_item_selection)
        private val title = v.findViewById<TextView>(R.id.sync_item_title)
        private val root: View = v.findViewById(R.id.sync_item_root)

        /**
         * Updated on every bind so the click listener from init always reports the id of the item
         * now shown.
         */
        var item: SyncSelectionItem? = null

        init {
            v.setOnClickListener {
                item?.let { select(it.id) }
            }
        }

        fun update(item: SyncSelectionItem) {
            this.item = item

            // Only upload rows show a mark: an arrow for a group's expanded state, or a status
            // icon for an entity.
            val hasExpander = item is SyncSelectionItem.UploadGroup ||
                    item is SyncSelectionItem.UploadEntity
            mark.visibility = if (hasExpander) {
                View.VISIBLE
            } else {
                View.GONE
            }

            when {
                item is SyncSelectionItem.UploadGroup && item.expanded ->
                    mark.setImageResource(R.drawable.ic_arrow_down)

                item is SyncSelectionItem.UploadGroup && !item.expanded ->
                    mark.setImageResource(R.drawable.ic_arrow_right)

                // An upload entity is marked with add for NEW, edit for MODIFIED and check for
                // FINISHED.
                item is SyncSelectionItem.UploadEntity && item.status == SyncSelectionItem.UploadStatus.NEW ->
                    mark.setImageResource(R.drawable.ic_add)

                item is SyncSelectionItem.UploadEntity && item.status == SyncSelectionItem.UploadStatus.MODIFIED ->
                    mark.setImageResource(R.drawable.ic_edit)

                item is SyncSelectionItem.UploadEntity && item.status == SyncSelectionItem.UploadStatus.FINISHED ->
                    mark.setImageResource(R.drawable.ic_check)
            }

            // The indent is shown only for upload entities, setting them visually under their
            // group.
            indent.visibility = if (item is SyncSelectionItem.UploadEntity) {
                View.VISIBLE
            } else {
                View.GONE
            }

            title.text = item.title

            // Upload entities have a nullable selected flag, so null shows no checkbox at all;
            // download options always show one, and upload groups never do.
            val selectionIcon: Int? = when {
                item is SyncSelectionItem.UploadEntity && item.selected == true -> R.drawable.ic_checkbox
                item is SyncSelectionItem.UploadEntity && item.selected == false -> R.drawable.ic_checkbox_blank
                item is SyncSelectionItem.DownloadOption && item.selected -> R.drawable.ic_checkbox
                item is SyncSelectionItem.DownloadOption && !item.selected -> R.drawable.ic_checkbox_blank
                else -> null
            }
            selection.visibility = if (selectionIcon != null) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The image is set only when a checkbox is shown; a hidden selection view keeps its
            // last image.
            if (selectionIcon != null) {
                selection.setImageResource(selectionIcon)
            }

            // Card background shape and bottom margin
            val decoration = when (item.style) {
                SyncSelectionItem.BackgroundStyle.SINGLE -> R.drawable.bg_card_single to 24
                SyncSelectionItem.BackgroundStyle.TOP -> R.drawable.bg_card_top to 0
                SyncSelectionItem.BackgroundStyle.MIDDLE -> R.drawable.bg_card_middle to 0
                SyncSelectionItem.BackgroundStyle.BOTTOM -> R.drawable.bg_card_bottom to 24
            }

            // Recycled holders skip resetting the background and layout params when the same style
            // was already applied.
            if (decoration != curDecoration) {
                root.setBackgroundResource(decoration.first)
                (root.background as? GradientDrawable)?.let {
                    // Mutating first keeps the colorBackground tint on this view only, not on
                    // every view sharing the drawable resource.
                    it.mutate()
                    it.setColor(root.context.getAttrColor(R.attr.colorBackground))
                }

                (root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    bottomMargin = decoration.second
                }.also(root::setLayoutParams)

                curDecoration = decoration
            }
        }

        /**
         * Null until the first bind, which therefore always applies a decoration.
         */
        private var curDecoration: Pair<Int, Int>? = null
    }


    class DiffCallback : DiffUtil.ItemCallback<SyncSelectionItem>() {
        override fun areItemsTheSame(
            oldItem: SyncSelectionItem,
            newItem: SyncSelectionItem
        ): Boolean {
            // Rows match only with the same id and the same subtype, so a group and an entity that
            // share an id are treated as different rows.
            return oldItem.id == newItem.id &&
                    ((oldItem is SyncSelectionItem.UploadGroup && newItem is SyncSelectionItem.UploadGroup) ||
                            oldItem is SyncSelectionItem.UploadEntity && newItem is SyncSelectionItem.UploadEntity ||
                            oldItem is SyncSelectionItem.DownloadOption && newItem is SyncSelectionItem.DownloadOption)
        }

        override fun areContentsTheSame(
            oldItem: SyncSelectionItem,
            newItem: SyncSelectionItem
        ): Boolean {
            // Uses equals, so any change in title, style, selection, status or expanded state
            // rebinds the row.
            return oldItem == newItem
        }
    }
}
