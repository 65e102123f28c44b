/*
 * Shows sync jobs in a RecyclerView as section header rows and progress rows, where a row with a
 * non-null sectionId belongs to the item with that id. setProgress replaces the whole list, works
 * out which rows are visible, and redraws everything. Clicking a row calls showMore, which toggles
 * that id in the expanded set and redraws the same way. Both holders get the expanded flag through
 * update and remember their last status icon, so an animation only restarts when the icon changes.
 * Tapping the status icon of a failed row sends its id to the optional retry listener.
 */
package gr.dorbeno.sfa.service.sync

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
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.setVisible
import java.util.UUID

class SyncProgressAdapter(private val retryListener: ((UUID) -> Unit)?) :
   RecyclerView.Adapter<SyncProgressAdapter.SyncViewHolder>() {

   /**
    * Full list from the last setProgress call; visibleItems is built from it, and adapter
    * positions always index visibleItems, not this list.
    */
   private val items: MutableList<SyncProgress> = mutableListOf()
   private val visibleItems: MutableList<SyncProgress> = mutableListOf()
   /**
    * Ids the user has expanded. This list is not cleared by setProgress, so expansion survives
    * each progress update.
    */
   private val more: MutableList<UUID> = mutableListOf()

   fun setProgress(progress: List<SyncProgress>) {
      items.clear()
      items.addAll(progress)
      updateVisibleItems()
      notifyDataSetChanged()
   }

   // Items inside a section are shown when the section is expanded, the section is working, or the item failed
   private fun updateVisibleItems() {
      visibleItems.clear()
      items.forEach { item ->
         if (item.sectionId == null) visibleItems.add(item)
         else {
            if (more.contains(item.sectionId)) visibleItems.add(item)
            else {
               // Linear search for each child row, so the cost grows with the square of the list
               // size. If the section id is not in the list, found is null and the child shows
               // only when expanded or failed.
               val found = items.firstOrNull { it.id == item.sectionId }
               // Example: a Finished child under a Finished, collapsed section stays hidden.
               if (found?.status == SyncJobStatus.Working) visibleItems.add(item)
               else if (item.status == SyncJobStatus.Error) visibleItems.add(item)
            }
         }
      }
   }

   override fun getItemCount(): Int = visibleItems.size

   /**
    * Header items use the section layout and all other items use the progress layout; both
    * constants feed onCreateViewHolder.
    */
   override fun getItemViewType(position: Int): Int = (if (visibleItems[position].isHeader) SECTION else PROGRESS)

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SyncViewHolder {
      LogCat.log { "Creating new view holder of $viewType" }
      return if (viewType == SECTION) {
         val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_sync_section, parent, false)
         SyncSectionViewHolder(itemView)
      } else {
         val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_sync_progress, parent, false)
         SyncProgressViewHolder(itemView)
      }
   }

   override fun onBindViewHolder(holder: SyncViewHolder, position: Int) {
      val progress = visibleItems[position]
      // The flag controls error details in progress rows; the section holder ignores it.
      holder.update(progress, more.contains(progress.id))
   }

   internal fun showMore(position: Int) {
      // adapterPosition can be NO_POSITION while the holder is not bound to a position, so such
      // clicks are dropped.
      if (position == RecyclerView.NO_POSITION) return
      val id = visibleItems[position].id
      // Acts as a toggle, so an id is never stored twice: the first click expands and the second
      // collapses.
      if (more.indexOf(id) == -1) more.add(id) else more.remove(id)
      updateVisibleItems()
      notifyDataSetChanged()
   }

   internal fun retry(position: Int) {
      if (position == RecyclerView.NO_POSITION) return
      val progress = visibleItems[position]
      // Retry only fires for rows in Error, and only if a listener was given.
      if (progress.status == SyncJobStatus.Error) retryListener?.invoke(progress.id)
   }

   override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
      // Allows more recycled progress rows than section rows, since there are far more progress
      // rows.
      recyclerView.recycledViewPool.setMaxRecycledViews(
         SECTION, 10
      )
      recyclerView.recycledViewPool.setMaxRecycledViews(
         PROGRESS, 100
      )
   }

   companion object {
      const val SECTION = 0
      const val PROGRESS = 1
   }

   inner class SyncSectionViewHolder(v: View) : SyncViewHolder(v) {

      private val name: TextView = v.findViewById(R.id.sync_section_name)
      private val status: ImageView = v.findViewById(R.id.sync_section_status)
      /**
       * Last drawable set on status; used to skip setting it again when the status has not
       * changed.
       */
      private var currentResId: Int? = null

      init {
         itemView.setOnClickListener { showMore(adapterPosition) }
      }

      override fun update(progress: SyncProgress, more: Boolean) {
         name.text = progress.name
         val resId = with(status) {
            when (progress.status) {
               SyncJobStatus.Working -> {
                  setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground)); R.drawable.ic_sync_animated
               }
               SyncJobStatus.Finished -> {
                  setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground)); R.drawable.ic_check_circle
               }
               SyncJobStatus.Error -> {
                  setColorFilter(itemView.context.getAttrColor(R.attr.colorError)); R.drawable.ic_error
               }
               else -> {
                  setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground)); R.drawable.ic_more_animated
               }
            }
         }
         // Sets the image and starts any animation only when the icon changes, so rebinding an
         // unchanged Working row does not restart its animation.
         if (currentResId != resId) {
            status.setImageResource(resId)
            currentResId = resId
            (status.drawable as? Animatable)?.start()
         }
      }

   }

   inner class SyncProgressViewHolder(v: View) : SyncViewHolder(v) {
      private val name: TextView = v.findViewById(R.id.sync_progress_name)
      private val description: TextView = v.findViewById(R.id.sync_progress_description)
      private val progressBar: ProgressBar = v.findViewById(R.id.sync_progress_progress)
      private val status: ImageView = v.findViewById(R.id.sync_progress_status)
      private val error: TextView = v.findViewById(R.id.sync_progress_error)
      private val inset: View = v.findViewById(R.id.sync_progress_inset)
      var currentResId: Int? = null

      init {
         // Makes long error text scroll inside its view.
         error.movementMethod = ScrollingMovementMethod()
         // The status icon handles retry, and a click anywhere else on the row expands or
         // collapses it.
         status.setOnClickListener { retry(adapterPosition) }
         itemView.setOnClickListener { showMore(adapterPosition) }
      }

      override fun update(progress: SyncProgress, more: Boolean) {
         name.text = progress.name
         description.text = progress.description
         // The inset is shown only for rows that belong to a section.
         inset.setVisible(progress.sectionId !== null)
         val resId = when (progress.status) {
            SyncJobStatus.Working -> {
               status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
               progressBar.visibility = View.VISIBLE
               R.drawable.ic_sync_animated
            }
            SyncJobStatus.Finished -> {
               status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
               progressBar.visibility = View.GONE
               R.drawable.ic_check_circle
            }
            SyncJobStatus.Error -> {
               status.setColorFilter(itemView.context.getAttrColor(R.attr.colorAccent))
               progressBar.visibility = View.GONE
               R.drawable.ic_refresh
            }
            SyncJobStatus.None -> {
               status.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
               progressBar.visibility = View.GONE
               R.drawable.ic_more_animated
            }
         }
         // A value below 1 means indeterminate mode; a positive value switches to determinate
         // mode. Example: 0 leaves the bar spinning, and 45 fixes it at 45.
         if (progress.progress < 1 && !progressBar.isIndeterminate) progressBar.isIndeterminate = true
         else if (progress.progress > 0) {
            progressBar.isIndeterminate = false
            progressBar.progress = progress.progress
         }
         // Error details appear only for a failed row that the user has expanded.
         if (progress.status === SyncJobStatus.Error && more) {
            error.visibility = View.VISIBLE
            error.text = "${progress.error} :\n ${progress.error?.cause?.message}"
         } else {
            error.visibility = View.GONE
            // The text is cleared so a recycled holder does not keep an old error.
            error.text = ""
         }
         if (currentResId != resId) {
            LogCat.log { "Changing resource from $currentResId to $resId for ${progress.id}" }
            status.setImageResource(resId)
            currentResId = resId
            (status.drawable as? Animatable)?.start()
         }
      }
   }

   /**
    * Shared base type that lets onBindViewHolder call update without knowing which holder it has.
    */
   abstract class SyncViewHolder(v: View) : RecyclerView.ViewHolder(v) {
      abstract fun update(progress: SyncProgress, more: Boolean)
   }
}
