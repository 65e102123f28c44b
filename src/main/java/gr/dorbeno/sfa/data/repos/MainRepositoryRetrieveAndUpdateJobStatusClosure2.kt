/*
 * Updates GalaxyJobs rows from fetched job status results inside a database callback, and fills
 * the shared result map, keyed by job ID, with each job's failure flag.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.JobStatusResult
import gr.dorbeno.sfa.data.api.entities.PostResponseError
import gr.dorbeno.sfa.data.db.Database

internal class MainRepositoryRetrieveAndUpdateJobStatusClosure2(private val repository: MainRepository, private val jobResults: List<JobStatusResult>, private val result: MutableMap<Int, Boolean>) : suspend (Database) -> Unit {
    override suspend fun invoke(database: Database) {
        jobResults.forEach {
            val err: PostResponseError? = repository.getError(it.statusText)
            // When getError finds nothing for the status text, a fixed fallback text is stored;
            // otherwise qualifier E, code 5 yields "E(5):" followed by the description.
            val errorDesc = if (err == null) "Άγνωστο Λάθος" else "${err.qualifier}(${err.code}):${err.description}"

            database.exec("UPDATE GalaxyJobs SET Status = ?, StatusName = ?, StatusText = ?, PostError = ? WHERE JobID = ?", *arrayOf(it.status, it.statusName, it.statusText, errorDesc, it.jobID))
            // a status of 2 marks the job as failed
            result[it.jobID] = it.status == 2
        }
    }
}
