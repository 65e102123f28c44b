/*
 * Shows sync jobs as a flat list of section headers and job rows, where clicking a row expands or
 * collapses it and clicking a failed row's status icon asks for a retry. setProgress replaces the
 * whole item list, and updateVisibleItems filters it into visibleItems. Every position-based call
 * (count, view type, binding, clicks) reads visibleItems. The expanded ids in more are not cleared
 * by setProgress, so expansion survives data updates. Both holders are inner classes so their
 * click listeners can call showMore and retry.
 */
package gr.dorbeno.sfa.service

import android.graphics.drawable.Animatable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.ui.AppTheme
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.setVisible
import java.util.UUID

internal class SyncProgressAdapter(private val retryListener: ((UUID) -> Unit)?) :
        RecyclerView.Adapter<SyncProgressAdapter.SyncViewHolder>() {

    /**
     * Every item from the last setProgress call, headers and rows in the order given; child rows
     * find their header by searching this list.
     */
    private val items = mutableListOf<SyncProgress>()

    /**
     * The shown subset of items; all adapter positions index this list, so it is rebuilt before
     * each notifyDataSetChanged.
     */
    private val visibleItems = mutableListOf<SyncProgress>()

    /**
     * Ids the user has expanded. A header id here shows all its rows, and a row id here lets its
     * error text show.
     */
    private val more = mutableListOf<UUID>()

    fun setProgress(progress: List<SyncProgress>) {
        items.clear()
        items.addAll(progress)
        updateVisibleItems()
        notifyDataSetChanged()
    }

    // Rows inside a section are shown when the section is expanded or working, or when the row failed
    private fun updateVisibleItems() {
        visibleItems.clear()
        items.forEach {
            when {
                it.sectionId == null -> visibleItems.add(it)
                more.contains(it.sectionId) -> visibleItems.add(it)
                // The header is looked up by scanning items once per child row. If no header
                // matches, the status is null and only the Error check below can still show the
                // row. Example: header S is Finished and collapsed, with rows A (Finished) and B
                // (Error); only S and B are shown.
                items.firstOrNull { header -> header.id == it.sectionId }?.status == SyncJobStatus.Working ->
                    visibleItems.add(it)
                it.status == SyncJobStatus.Error -> visibleItems.add(it)
            }
        }
    }

    override fun getItemCount() = visibleItems.size

    /**
     * The layout is picked by isHeader, not by sectionId, so a row without a section still gets
     * the progress layout.
     */
    override fun getItemViewType(position: Int) = if (visibleItems[position].isHeader) SECTION else PROGRESS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SyncViewHolder {
        LogCat.log { "Creating new view holder of $viewType" }
        return if (viewType == SECTION) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_sync_section, parent, false)
            SyncSectionViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_sync_progress, parent, false)
            SyncProgressViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: SyncViewHolder, position: Int) {
        val progress = visibleItems[position]
        // The expanded flag is checked against this item's own id, so a header and each of its
        // rows expand independently.
        holder.update(progress, more.contains(progress.id))
    }

    /**
     * The position comes from adapterPosition, which can be NO_POSITION while the holder is being
     * unbound or the list is pending layout. Toggling can add or remove child rows, so the visible
     * list is rebuilt and fully redrawn.
     */
    private fun showMore(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val id = visibleItems[position].id
        if (more.indexOf(id) == -1) {
            more.add(id)
        } else more.remove(id)
        updateVisibleItems()
        notifyDataSetChanged()
    }

    /**
     * Only rows whose current status is Error pass their id to the listener. Taps on other
     * statuses do nothing.
     */
    private fun retry(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val progress = visibleItems[position]
        if (progress.status == SyncJobStatus.Error) {
            retryListener?.invoke(progress.id)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Pool limits sized for few headers and many rows, so fast scrolling reuses holders
        // instead of inflating new ones.
        recyclerView.recycledViewPool.setMaxRecycledViews(SECTION, 10)
        recyclerView.recycledViewPool.setMaxRecycledViews(PROGRESS, 100)
    }

    companion object {
        const val SECTION = 0
        const val PROGRESS = 1

    }

    abstract class SyncViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        abstract fun update(progress: SyncProgress, more: Boolean)

    }

    inner class SyncProgressViewHolder(v: View) : SyncViewHolder(v) {
        private val name = v.findViewById<TextView>(R.id.sync_progress_name)
        private val description = v.findViewById<TextView>(R.id.sync_progress_description)
        private val progressBar = v.findViewById<ProgressBar>(R.id.sync_progress_progress)
        private val error: TextView = v.findViewById(R.id.sync_progress_error)
        private val inset: View = v.findViewById(R.id.sync_progress_inset)
        /**
         * The last drawable id set on the status icon, kept so update swaps the image and restarts
         * its animation only when the id changes.
         */
        var currentResId: Int? = null


        private val status: ImageView = v.findViewById(R.id.sync_progress_status)

        init {

            // Lets long error text scroll inside its own TextView.
            error.movementMethod = ScrollingMovementMethod()
            status.setOnClickListener {
                retry(adapterPosition)
            }
            itemView.setOnClickListener {
                showMore(adapterPosition)
            }
        }

        override fun update(progress: SyncProgress, more: Boolean) {
            name.text = progress.name
            description.text = progress.description
            inset.setVisible(progress.sectionId != null)
            val resId = when (progress.status) {
                // apply on the Int id runs the block for its side effects and returns the id
                // unchanged, so it still becomes resId.
                SyncJobStatus.None -> R.drawable.ic_more_animated.apply {
                    status.setColorFilter(AppTheme.Colors.Foreground)
                    progressBar.visibility = View.GONE
                }
                SyncJobStatus.Working -> {
                    status.setColorFilter(AppTheme.Colors.Foreground)
                    progressBar.visibility = View.VISIBLE
                    R.drawable.ic_sync_animated
                }
                SyncJobStatus.Finished -> R.drawable.ic_check_circle.apply {
                    status.setColorFilter(AppTheme.Colors.Foreground)
                    progressBar.visibility = View.GONE
                }
                SyncJobStatus.Error -> R.drawable.ic_refresh.apply {
                    status.setColorFilter(AppTheme.Colors.Accent)
                    progressBar.visibility = View.GONE
                }
            }
            // Any value below 1 shows an indeterminate bar. The else branch covers every value of
            // 1 or more; for example, 40 makes the bar determinate at 40.
            if (progress.progress < 1) {
                if (!progressBar.isIndeterminate)
                    progressBar.isIndeterminate = true
            } else if (progress.progress > 0) {
                progressBar.isIndeterminate = false
                progressBar.progress = progress.progress
            }
            // Error details show only when the row failed and the user has expanded it; otherwise
            // the old text is cleared so a recycled holder does not keep it.
            if (progress.status == SyncJobStatus.Error && more) {
                error.visibility = View.VISIBLE
                error.text = "${progress.error} :\n ${progress.error?.cause?.message}"
            } else {
                error.visibility = View.GONE
                error.text = ""
            }
            // Setting the same animated drawable again on every bind would restart its animation,
            // so it is only replaced when the id changes.
            if (currentResId == null || currentResId != resId) {
                LogCat.log { "Changing resource from $currentResId to $resId for ${progress.id}" }
                status.setImageResource(resId).also {
                    currentResId = resId
                    (status.drawable as? Animatable)?.start()
                }
            }
        }
    }

    inner class SyncSectionViewHolder(v: View) : SyncViewHolder(v) {
        private val name = v.findViewById<TextView>(R.id.sync_section_name)
        private val status = v.findViewById<ImageView>(R.id.sync_section_status)
        private var currentResId: Int? = null

        init {
            itemView.setOnClickListener {
                showMore(adapterPosition)
            }
        }

        override fun update(progress: SyncProgress, more: Boolean) {
            name.text = progress.name
            val resId = when (progress.status) {
                SyncJobStatus.Working -> R.drawable.ic_sync_animated.apply {
                    status.setColorFilter(AppTheme.Colors.Foreground)
                }

                SyncJobStatus.Finished -> R.drawable.ic_check_circle.apply {

                    status.setColorFilter(AppTheme.Colors.Foreground)
                }

                // A failed section uses the Error color and an error icon, while a failed row uses
                // Accent with a refresh icon that serves as its retry button.
                SyncJobStatus.Error -> R.drawable.ic_error.apply {
                    status.setColorFilter(AppTheme.Colors.Error)
                }

                else -> R.drawable.ic_more_animated.apply {
                    status.setColorFilter(AppTheme.Colors.Foreground)
                }
            }
            if (currentResId == null || currentResId != resId) {
                this.status.setImageResource(resId).also {
                    currentResId = resId
                    (status.drawable as? Animatable)?.start()
                }
            }
        }
    }
}
