/*
 * Shows sync progress entries in a RecyclerView. Entries with a null sectionId are top-level, and
 * the others belong to the entry whose id matches their sectionId. setProgress replaces the full
 * list, rebuilds the visible subset and redraws every row. Tapping a row toggles its id in the
 * expanded set through showMore, which again rebuilds and redraws. Header entries bind to a
 * section holder and the rest to a progress holder; each holder swaps its status icon only when
 * the drawable changes, and starts it when it is animatable. Tapping a failed row's icon passes
 * its id to the optional retry listener.
 */
package gr.dorbeno.sfa.service.sync_old

import android.graphics.drawable.Animatable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.UUID

/**
 * retryListener may be null, in which case retry taps do nothing.
 */
class SyncProgressAdapter(private val retryListener: ((UUID) -> Unit)?) :
    RecyclerView.Adapter<SyncProgressAdapter.SyncViewHolder>() {

    /**
     * View type codes returned by getItemViewType and used as recycled-pool keys in
     * onAttachedToRecyclerView.
     */
    companion object {
        const val SECTION = 0
        const val PROGRESS = 1
    }

    /**
     * Full list from the last setProgress call; visibleItems is rebuilt from it, and adapter
     * positions index visibleItems.
     */
    private val items = mutableListOf<SyncProgress>()
    private val visibleItems = mutableListOf<SyncProgress>()
    /**
     * Ids of expanded rows: the first tap on a row adds its id and the next tap removes it.
     */
    private val more = mutableListOf<UUID>()

    fun setProgress(progress: List<SyncProgress>) {
        items.clear()
        items.addAll(progress)
        updateVisibleItems()
        notifyDataSetChanged()
    }

    // Items of a section are shown when the section is expanded or working, or when they failed
    private fun updateVisibleItems() {

        visibleItems.clear()

        for (progress in items) {

            // Top-level entries are never hidden.
            if (progress.sectionId == null) {
                visibleItems.add(progress)
            } else if (more.contains(progress.sectionId)) {
                visibleItems.add(progress)
            } else {

                // The parent is looked up by id in the full list, not the visible one. If no
                // parent is found, sectionStatus is null and only failed children show.
                val sectionStatus = items.find { it.id == progress.sectionId }?.status

                // Example: while a section is Working, its Finished child shows; once the section
                // is Finished, that child hides unless the section is expanded.
                if (sectionStatus == SyncJobStatus.Working) {
                    visibleItems.add(progress)
                } else if (progress.status == SyncJobStatus.Error) {
                    visibleItems.add(progress)
                }

            }
        }
    }

    /**
     * Only visible rows are counted, so every position handed to the other methods refers to
     * visibleItems, not items.
     */
    override fun getItemCount(): Int {
        return visibleItems.size
    }

    /**
     * isHeader, not sectionId, decides which holder a row gets.
     */
    override fun getItemViewType(position: Int): Int {
        return when (visibleItems[position].isHeader) {
            true -> SECTION
            false -> PROGRESS
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SyncViewHolder {
        LogCat.log { "Creating new view holder of $viewType" }
        return if (viewType == SECTION) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_sync_section, parent, false)
            SyncSectionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_sync_progress, parent, false)
            SyncProgressViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: SyncViewHolder, position: Int) {
        val progress = visibleItems[position]
        // The expanded flag is looked up by the row's own id; the progress holder uses it to
        // decide whether to show error details.
        holder.update(progress, more.contains(progress.id))
    }

    internal fun showMore(position: Int) {

        // adapterPosition is NO_POSITION while a holder has no current position, and such a tap is
        // ignored.
        if (position == RecyclerView.NO_POSITION) return

        val id = visibleItems[position].id

        if (more.indexOf(id) == -1) {
            more.add(id)
        } else {
            more.remove(id)
        }

        // The visible list must be rebuilt before notifying, so that the item count matches what
        // is bound.
        updateVisibleItems()
        notifyDataSetChanged()
    }

    internal fun retry(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val item = visibleItems[position]
        // Only failed rows trigger a retry; taps on the icon in any other status do nothing.
        if (item.status == SyncJobStatus.Error) {
            retryListener?.invoke(item.id)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Sets how many recycled holders of each view type the pool keeps.
        recyclerView.recycledViewPool.setMaxRecycledViews(SECTION, 10)
        recyclerView.recycledViewPool.setMaxRecycledViews(PROGRESS, 100)
    }

    /**
     * Common base so that onBindViewHolder can call update without knowing the holder type.
     */
    abstract class SyncViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        abstract fun update(progress: SyncProgress, more: Boolean)
    }

    inner class SyncSectionViewHolder(v: View) : SyncViewHolder(v) {

        private val name = v.findViewById<TextView>(R.id.sync_section_name)
        private val status = v.findViewById<ImageView>(R.id.sync_section_status)

        /**
         * Drawable id last applied, kept so that repeated binds do not replace the drawable and
         * restart its animation.
         */
        private var currentResId: Int? = null

        init {
            // Tapping a section header expands or collapses it.
            itemView.setOnClickListener { showMore(adapterPosition) }
        }

        override fun update(progress: SyncProgress, more: Boolean) {

            name.text = progress.name
            val resId = when (progress.status) {
                SyncJobStatus.None -> {
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                    R.drawable.ic_more_animated
                }
                SyncJobStatus.Working -> {
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                    R.drawable.ic_sync_animated
                }
                SyncJobStatus.Finished -> {
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                    R.drawable.ic_check_circle
                }
                SyncJobStatus.Error -> {
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorError))
                    R.drawable.ic_error
                }
            }

            // The image is set, and its animation started, only when the status icon actually
            // changes.
            if (currentResId == null || currentResId != resId) {
                status.setImageResource(resId)
                currentResId = resId
                val drawable = status.drawable
                if (drawable is Animatable) {
                    drawable.start()
                }
            }

        }
    }

    inner class SyncProgressViewHolder(v: View) : SyncViewHolder(v) {

        private val name = v.findViewById<TextView>(R.id.sync_progress_name)
        private val description = v.findViewById<TextView>(R.id.sync_progress_description)
        private val progressBar = v.findViewById<ProgressBar>(R.id.sync_progress_progress)
        private val status = v.findViewById<ImageView>(R.id.sync_progress_status)
        private val error = v.findViewById<TextView>(R.id.sync_progress_error)
        private val inset = v.findViewById<View>(R.id.sync_progress_inset)

        /**
         * Same purpose as in the section holder: it avoids restarting an animated icon on every
         * rebind.
         */
        var currentResId: Int? = null

        init {
            // Lets long error text scroll inside its view.
            error.movementMethod = ScrollingMovementMethod()
            // The status icon requests a retry, while the rest of the row toggles expansion.
            status.setOnClickListener { retry(adapterPosition) }
            itemView.setOnClickListener { showMore(adapterPosition) }
        }

        override fun update(progress: SyncProgress, more: Boolean) {

            name.text = progress.name
            description.text = progress.description
            // Indents rows that belong to a section.
            inset.visibility = if (progress.sectionId != null) VISIBLE else GONE

            val resId = when (progress.status) {
                SyncJobStatus.None -> {
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                    progressBar.visibility = GONE

                    R.drawable.ic_more_animated
                }
                SyncJobStatus.Working -> {
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                    progressBar.visibility = VISIBLE

                    R.drawable.ic_sync_animated
                }
                SyncJobStatus.Finished -> {
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                    progressBar.visibility = GONE

                    R.drawable.ic_check_circle
                }
                SyncJobStatus.Error -> {
                    // A failed row shows a refresh icon in the accent colour, because tapping that
                    // icon requests a retry.
                    status.setColorFilter(itemView.context.getAttrColor(R.attr.colorAccent))
                    progressBar.visibility = GONE
                    R.drawable.ic_refresh
                }
            }

            // Example: progress 0 or below makes the bar indeterminate; progress 40 makes it
            // determinate at 40. The isIndeterminate check skips setting a value it already has.
            if (progress.progress < 1 && !progressBar.isIndeterminate) {
                progressBar.isIndeterminate = true
            } else if (progress.progress > 0) {
                progressBar.isIndeterminate = false
                progressBar.progress = progress.progress
            }

            // Error details appear only for a failed, expanded row: the error, then its cause's
            // message on the next line.
            if (progress.status == SyncJobStatus.Error && more) {
                error.visibility = VISIBLE
                error.text =
                    """${progress.error} :
 ${progress.error?.cause?.message}"""
            } else {
                error.visibility = GONE
                // Clearing the text stops a recycled holder from keeping an earlier row's error.
                error.text = ""
            }

            if (currentResId == null || currentResId != resId) {
                LogCat.log {
                    "Changing resource from $currentResId to $resId for ${progress.id}"
                }
                status.setImageResource(resId)
                currentResId = resId
                val drawable = status.drawable
                if (drawable is Animatable) {
                    drawable.start()
                }
            }
        }
    }

}
