/*
 * Sends upload jobs one at a time. sendData starts the first job that has data and is not
 * finished. Each status change that marks a job finished starts the next such job, so the chain
 * stops once no job qualifies.
 */
package gr.dorbeno.sfa.sync.upload

import android.content.Context
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.sync.SyncUploader
import gr.dorbeno.sfa.sync.ui.SyncJob

/**
 * Sync uploader that sends the entities one after the other.
 */
class SerialSyncUploader private constructor(context: Context)
    : SyncUploader(context, SFAApplication.dm) {

    override fun sendData() {
        startNextJob()
    }

    private fun startNextJob() {
        val job = getNextAvailableJob()
        if (job != null) {
            job.sendData(mContext)
        }
    }

    private fun getNextAvailableJob(): UploadEntityJob? {
        for (job in mJobs) {
            // Jobs without data are skipped and never started.
            if (job.containsData() && !job.isFinished) {
                return job
            }
        }
        return null
    }

    override fun onStatusChange(job: SyncJob) {
        super.onStatusChange(job)
        // super runs first, so the base handling of the finished job happens before the next job
        // starts.
        if (job.isFinished) {
            startNextJob()
        }
    }

    private fun stop() {
        val allJobs = ArrayList<UploadEntityJob>()
        for (job in mJobs) {
            if (!job.isFinished) {
                allJobs.add(job)
            }
        }
        for (job in allJobs) {
            // Marks every job that was still unfinished as stopped, with progress set to 100.
            job.setStatus("Stopped", 100, SyncJob.Status.Normal)
        }
    }

    companion object {
        fun newInstance(context: Context): SerialSyncUploader = SerialSyncUploader(context)
    }
}
