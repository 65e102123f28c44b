/*
 * Holds the state of one sync job as shown in the UI. Message, progress and status change only
 * through setStatus, which logs the change and then notifies the listener. postStatus and
 * postError switch to the main dispatcher first, so listener callbacks made from coroutines run on
 * the main thread.
 */
package gr.dorbeno.sfa.sync.ui

import gr.dorbeno.sfa.utils.log.LogCat
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SyncJob(private val listener: JobProcessListener?) {

    val id: UUID = UUID.randomUUID()

    var retryIsAllowed = true

    var status: Status? = null
        private set

    var message: String = "Initializing"
        private set

    var progress: Int = 0
        private set

    var error: Throwable? = null

    var completedTime: Long = 0
        protected set

    val hasError: Boolean
        get() = status == Status.Error

    abstract val name: String

    /**
     * A job counts as finished at exactly 100 progress or once its status is Error.
     */
    val isFinished: Boolean
        get() = progress == 100 || hasError

    interface JobProcessListener {
        fun onStatusChange(job: SyncJob)
    }

    enum class Status {
        Normal, Error
    }

    suspend fun postStatus(message: String, progress: Int, status: Status? = Status.Normal) {
        withContext(Dispatchers.Main) {
            setStatus(message, progress, status)
        }
    }

    suspend fun postError(message: String, progress: Int, error: Throwable?) {
        withContext(Dispatchers.Main) {
            // The error is stored before setStatus runs, so the listener already sees it.
            this@SyncJob.error = error
            setStatus(message, progress, Status.Error)
        }
    }

    open fun setStatus(status: String, progress: Int) {
        setStatus(status, progress, Status.Normal)
    }

    open fun setStatus(message: String, progress: Int, status: Status?) {
        if (status == Status.Error) {
            LogCat.log{"$name -> $message at $progress percent"}
        }
        else {
            LogCat.log{"$name -> $message at $progress percent"}
        }

        this.message = message
        this.progress = progress
        // A null status keeps the previous one, so a job stays in Error until a non-null status
        // replaces it.
        if (status != null) {
            this.status = status
        }
        listener?.onStatusChange(this)
    }

}
