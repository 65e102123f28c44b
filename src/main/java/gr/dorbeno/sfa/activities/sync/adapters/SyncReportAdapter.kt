/*
 * Shows a sync progress report as a RecyclerView list of group headers and entity rows, each bound
 * from a SyncReportItem. New lists arrive through submitList, which logs them first, and
 * DiffCallback lets ListAdapter find unchanged rows by matching groups by name and entities by
 * entity and name. Every bind ends in SyncReportItemViewHolder.update, which picks the icon,
 * arrow, title style and card shape from the item's type and state. Clicking a group row hands its
 * id to the groupToggle callback; clicks on entity rows do nothing.
 */
package gr.dorbeno.sfa.activities.sync.adapters

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.sync.model.SyncReportItem
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.log.LogCat

class SyncReportAdapter(
    private val groupToggle: (String) -> Unit
) : androidx.recyclerview.widget.ListAdapter<SyncReportItem, SyncReportAdapter.SyncReportItemViewHolder>(
    DiffCallback()
) {

    override fun onBindViewHolder(holder: SyncReportItemViewHolder, position: Int) {
        // The safe call skips the bind when getItem returns null, leaving the holder with its
        // previous content.
        getItem(position)?.let { holder.update(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SyncReportItemViewHolder {
        return SyncReportItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_sync_report, parent, false)
        )
    }

    override fun submitList(list: MutableList<SyncReportItem>?) {
        // Logs the incoming list's text form, or an empty string for a null list, before
        // ListAdapter diffs it.
        LogCat.log {
            list?.toString() ?: ""
        }
        super.submitList(list)
    }

    inner class SyncReportItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val icon = view.findViewById<ImageView>(R.id.sync_report_icon)
        private val title = view.findViewById<TextView>(R.id.sync_report_title)
        private val toggle = view.findViewById<ImageView>(R.id.sync_report_toggle)

        /**
         * Set on every bind so the click listener set up in init acts on the row's current item,
         * not the one it was created for.
         */
        var item: SyncReportItem? = null

        init {
            view.setOnClickListener {
                (item as? SyncReportItem.Group)?.let {
                    groupToggle(it.id)
                }
            }
        }


        fun update(item: SyncReportItem) {
            this.item = item
            val isGroup = item is SyncReportItem.Group

            // An unfinished group hides its icon and frees the space, while an entity with unknown
            // success keeps the space empty so its title stays aligned with the titles of finished
            // rows.
            icon.visibility = when {
                isGroup && !(item as SyncReportItem.Group).finished -> View.GONE
                item is SyncReportItem.Entity && item.success == null -> View.INVISIBLE
                else -> View.VISIBLE
            }

            // A finished group and a successful entity both get the check icon and a failed entity
            // gets the clear icon; an unfinished group falls through to the dot, which the step
            // above has already hidden.
            icon.setImageResource(
                when {
                    item is SyncReportItem.Entity && item.success == true -> R.drawable.ic_check_circle
                    isGroup && (item as SyncReportItem.Group).finished -> R.drawable.ic_check_circle

                    item is SyncReportItem.Entity && item.success == false -> R.drawable.ic_clear

                    else -> R.drawable.ic_dot_small
                }
            )

            toggle.setImageResource(
                if (isGroup && (item as SyncReportItem.Group).expanded) {
                    R.drawable.ic_arrow_up
                } else {
                    R.drawable.ic_arrow_down
                }
            )
            // Only an unfinished group has its arrow dimmed to 0.3; entities, whose arrow is
            // hidden below anyway, and finished groups use full opacity.
            toggle.alpha = if (!isGroup || (item as SyncReportItem.Group).finished) 1F else 0.3F

            toggle.visibility =
                if (isGroup) {
                    View.VISIBLE
                } else {
                    View.GONE
                }


            // Record count wins over name: an entity "Orders" with records 12 and a name shows
            // "Orders : 12", and one with neither shows just "Orders".
            val titleString =
                if (item is SyncReportItem.Entity && item.records != null) {
                    "${item.entity} : ${item.records}"
                } else if (item is SyncReportItem.Entity && item.name != null) {
                    "${item.entity} : ${item.name}"
                } else if (item is SyncReportItem.Entity) {
                    item.entity
                } else if (isGroup) {
                    (item as SyncReportItem.Group).name
                } else {
                    ""
                }

            // Group titles are shown in bold
            val formatted = SpannableStringBuilder(titleString)
            formatted.setSpan(
                StyleSpan(
                    if (isGroup) Typeface.BOLD else Typeface.NORMAL
                ), 0, titleString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            title.text = formatted

            title.alpha = if (isGroup && !(item as SyncReportItem.Group).finished) {
                0.3F
            } else {
                1F
            }


            // Card background shape and bottom margin
            val decoration = when {
                isGroup && !(item as SyncReportItem.Group).expanded -> R.drawable.bg_card_single to View.GONE
                isGroup -> R.drawable.bg_card_top to View.VISIBLE
                item is SyncReportItem.Entity && item.isLast -> R.drawable.bg_card_bottom to View.GONE
                else -> R.drawable.bg_card_middle to View.VISIBLE
            }

            // Background and layout params are reapplied only when the pair differs from the last
            // one applied to this recycled holder.
            if (decoration != curDecoration) {
                view.setBackgroundResource(decoration.first)
                (view.background as? GradientDrawable)?.let {
                    // The drawable is mutated before tinting so the colour change does not spread
                    // to other views loaded from the same drawable resource.
                    it.mutate()
                    it.setColor(view.context.getAttrColor(R.attr.colorSurface))
                }

                (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    bottomMargin = decoration.second
                }.also(view::setLayoutParams)

                curDecoration = decoration
            }
        }

        /**
         * Starts as null, so the first bind always applies its decoration.
         */
        private var curDecoration: Pair<Int, Int>? = null
    }

    private class DiffCallback : DiffUtil.ItemCallback<SyncReportItem>() {

        override fun areItemsTheSame(oldItem: SyncReportItem, newItem: SyncReportItem): Boolean {
            // Groups match by name alone and entities by entity plus name, so a row can change its
            // records or success and still count as the same row; a group never matches an entity.
            return if (oldItem is SyncReportItem.Group && newItem is SyncReportItem.Group && oldItem.name == newItem.name) {
                true
            } else oldItem is SyncReportItem.Entity && newItem is SyncReportItem.Entity
                    && oldItem.entity == newItem.entity
                    && oldItem.name == newItem.name
        }

        override fun areContentsTheSame(oldItem: SyncReportItem, newItem: SyncReportItem) =
            oldItem == newItem
    }
}
