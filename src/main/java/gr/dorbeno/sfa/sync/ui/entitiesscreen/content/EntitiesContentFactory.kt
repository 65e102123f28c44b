/*
 * Chooses the content handler: the exact string "TYPE_PENDING_JOBS" gets pending jobs, and any
 * other string gets uploads.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

class EntitiesContentFactory {

    companion object{
        fun getContentHandler(type: String):EntitiesContentHandler {
            return if (type  == "TYPE_PENDING_JOBS")
                PendingJobsContentHandler()
            else
                UploadsContentHandler()
        }
    }
}
