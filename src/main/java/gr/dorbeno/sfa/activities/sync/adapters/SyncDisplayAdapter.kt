/*
 * Renders SyncProgress rows for the sync display list. A ListAdapter diffed by DiffCallback hands
 * each item to ViewHolder.update, which sets the expand arrow, title, finish time, error text and
 * status icon. Section and entity rows inflate the same layout; the view type only keeps their
 * holders in separate recycling pools. Tapping a row calls click, and tapping its status icon
 * calls retry, each with the row's sectionId and entityId.
 */
package gr.dorbeno.sfa.activities.sync.adapters

import android.graphics.drawable.Animatable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.sync.model.SyncProgress
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.getAttrColor

class SyncDisplayAdapter(
    private val translator: Translator,
    val click: (String, String?) -> Unit,
    val retry: (String, String?) -> Unit
) :
    ListAdapter<SyncProgress, SyncDisplayAdapter.ViewHolder>(DiffCallback()) {

    companion object {
        private const val SECTION = 0
        private const val ENTITY = 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).isSection) SECTION else ENTITY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_download_progress, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.update(getItem(position))
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val expand = v.findViewById<ImageView>(R.id.list_item_download_expand)
        private val title = v.findViewById<TextView>(R.id.list_item_download_title)
        private val result: TextView = v.findViewById(R.id.list_item_download_result)
        private val error: TextView = v.findViewById(R.id.list_item_download_error)
        private val status = v.findViewById<ImageView>(R.id.list_item_download_status)
        /**
         * Holds the last bound item. The listeners set once in init read it at tap time, so they
         * act on whatever the holder currently shows, and they do nothing before the first bind.
         */
        var item: SyncProgress? = null
        /**
         * Holds the icon and colour-attribute pair last applied to the status view; update
         * compares against it to skip reapplying.
         */
        private var curStatus: Pair<Int, Int>? = null

        init {
            error.movementMethod = ScrollingMovementMethod()
            status.setOnClickListener {
                item?.let { progress -> retry(progress.sectionId, progress.entityId) }
            }
            v.setOnClickListener {
                item?.let { progress -> click(progress.sectionId, progress.entityId) }
            }
        }

        fun update(item: SyncProgress) {
            this.item = item
            // INVISIBLE rather than GONE keeps the arrow's space in the layout on entity rows.
            expand.visibility = if (item.isSection) View.VISIBLE else View.INVISIBLE
            // A row without children gets the remove icon even when expanded is set.
            val icon = when {
                !item.hasChildren -> R.drawable.ic_remove
                item.expanded -> R.drawable.ic_arrow_down
                else -> R.drawable.ic_arrow_right
            }
            expand.setImageResource(icon)
            // The duration is divided by 1000.0, so 2500 becomes "2.5", which is passed to the
            // translator with a template holding %s. Unfinished rows and rows with zero duration
            // show empty text.
            result.text = if (item.status == SyncProgress.Status.FINISHED && item.duration > 0) {
                translator.translate("%s δευτερόλεπτα", (item.duration / 1000.0).toString())
            } else ""
            title.text = item.text
            val iconAndColor: Pair<Int, Int> = when (item.status) {
                SyncProgress.Status.NONE -> R.drawable.ic_more_animated to R.attr.colorOnBackground
                SyncProgress.Status.WORKING -> R.drawable.ic_sync_animated to R.attr.colorOnBackground
                SyncProgress.Status.ERROR -> R.drawable.ic_error to R.attr.colorOnBackground
                SyncProgress.Status.RETRY -> R.drawable.ic_refresh to R.attr.colorAccent
                SyncProgress.Status.FINISHED -> R.drawable.ic_check_circle to R.attr.colorOnBackground
            }
            error.visibility = item.error?.let { View.VISIBLE } ?: View.GONE
            // A null cause message is interpolated as the literal text null, e.g. "Timeout :\n
            // null".
            error.text = item.error?.let {
                "${it.message} :\n ${it.cause?.message}"
            }

            // Only a changed icon or colour resets the image and tint and restarts a possible
            // animation. Rebinding a WORKING row with a new duration therefore leaves its running
            // animated icon alone.
            if (curStatus != iconAndColor) {
                status.setImageResource(iconAndColor.first)
                status.setColorFilter(itemView.context.getAttrColor(iconAndColor.second))
                curStatus = iconAndColor
                (status.drawable as? Animatable)?.start()
            }
        }
    }

    /**
     * Two rows are the same item when sectionId and entityId both match, and two null entityIds
     * count as equal. Their contents are compared with ==, so any differing field triggers a
     * rebind.
     */
    class DiffCallback : DiffUtil.ItemCallback<SyncProgress>() {
        override fun areItemsTheSame(oldItem: SyncProgress, newItem: SyncProgress): Boolean {
            return oldItem.sectionId == newItem.sectionId && oldItem.entityId == newItem.entityId
        }

        override fun areContentsTheSame(oldItem: SyncProgress, newItem: SyncProgress): Boolean {
            return oldItem == newItem
        }

    }

}
