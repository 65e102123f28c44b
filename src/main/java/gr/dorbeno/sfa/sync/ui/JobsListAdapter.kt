/*
 * Shows SyncJob objects in a RecyclerView, one list_item_sync_progress row each. setData replaces
 * the whole list and redraws every row, and binding passes the job at a position to its holder's
 * update. A tap on a row's retry image goes through retry, which hands that job's id to the
 * optional retryListener.
 */
package gr.dorbeno.sfa.sync.ui

import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import java.util.UUID

class JobsListAdapter(
    private val retryListener: ((UUID) -> Unit)?
) : RecyclerView.Adapter<JobsListAdapter.JobsViewHolder>() {

    private val jobs = arrayListOf<SyncJob>()

    /**
     * The jobs are copied into the adapter's own list, so later changes to the caller's list show
     * up only after another setData.
     */
    fun setData(jobs: List<SyncJob>) {
        this.jobs.clear()
        this.jobs.addAll(jobs)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return jobs.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobsViewHolder {
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_sync_progress, parent, false)

        return JobsViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: JobsViewHolder, position: Int) {
        holder.update(jobs[position])
    }

    internal fun retry(position: Int) {
        // Does nothing when no retryListener was given.
        retryListener?.invoke(jobs[position].id)
    }


    inner class JobsViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val mNameText: TextView = v.findViewById(R.id.sync_progress_name)
        private val mStatusText: TextView = v.findViewById(R.id.sync_progress_description)
        private val mProgressBar: ProgressBar = v.findViewById(R.id.sync_progress_progress)
        private val mRetryImage: ImageView = v.findViewById(R.id.sync_progress_status)
        private val mError: TextView = v.findViewById(R.id.sync_progress_error)

        init {
            mError.movementMethod = ScrollingMovementMethod()
            // adapterPosition is read at click time, not bind time, so the id matches the row
            // currently shown; it can be NO_POSITION during layout changes, and such clicks are
            // ignored.
            mRetryImage.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) retry(position)
            }
        }

        fun update(job: SyncJob) {
            mNameText.text = job.name
            mStatusText.text = job.message

            with(job.progress) {
                // Progress below 1, such as the initial 0, shows an indeterminate bar; from 1 on
                // the value is shown, so 40 sets progress to 40.
                if (this < 1) {
                    mProgressBar.isIndeterminate = true
                } else {
                    mProgressBar.isIndeterminate = false
                    mProgressBar.progress = this
                }
            }

            // A failed job hides the progress bar, and shows the retry image only if the job also
            // allows retries.
            mRetryImage.isVisible = job.hasError && job.retryIsAllowed
            mProgressBar.isGone = job.hasError
        }
    }
}
