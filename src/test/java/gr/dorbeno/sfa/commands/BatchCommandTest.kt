/*
 * Builds an empty database through ServiceRepositoryImpl and seeds two GalaxyJobs rows. It then
 * runs the SQL of the batch loaded from clear_completed_jobs.btc twice: once with a failing
 * statement appended, once as loaded. `jobs()` reads every JobID back as one comma-joined string,
 * so each assert checks the whole table at once: "7,8" means nothing was deleted, "8" means only
 * job 7 went.
 */
package gr.dorbeno.sfa.commands

import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.ServiceRepositoryImpl
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Interceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

/** A .btc batch, loaded by the command factory, runs its SQL in one transaction. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class BatchCommandTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * `dbm` and the repository both open the database by this one name, through `info` and
     * `info.name`, so they share a file.
     */
    private val info = DBInfo("batch-test.db", 27)
    /**
     * A single-thread dispatcher, so every database call of this manager runs on the same thread.
     */
    private val dbm = DBManagerImpl(RuntimeEnvironment.getApplication(), Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    private val repo by lazy {
        // A pass-through interceptor that proceeds with the request unchanged; it fills both
        // AppClient slots.
        val pass = Interceptor { it.proceed(it.request()) }
        ServiceRepositoryImpl(app, dbm, FileManager(app, app.filesDir), AppPreferences(app), AppClient(pass, pass), AppDispatchers, info.name)
    }

    /**
     * Joins every JobID into one comma-separated string, e.g. "7,8" for the two seeded rows.
     */
    private fun jobs() = runBlocking { dbm.runInConnection(info) { db -> Result.success(db.query("select group_concat(JobID) from GalaxyJobs").getOrThrow.use { it.moveToFirst(); it.optString(0) }) }.getOrThrow }

    @Test
    fun batchRunsAllOrNothing() = runBlocking {
        repo.createEmptyDb().getOrThrow
        // Job 7 has Status 2 and job 8 has Status 1; the final assert keeps only 8.
        dbm.runInTransaction(info) { it.exec("insert into GalaxyJobs (JobID, Status) values (?, ?), (?, ?)", 7, 2, 8, 1).getOrThrow }.getOrThrow
        val batch = CommandFactory.createCommand("anew/batches/clear_completed_jobs.btc") as BatchCommand

        // a batch whose last statement fails leaves the earlier ones undone
        val broken = withTimeout(20_000) { repo.executeBatch(info, batch.sql + BatchCommand.Action.Command("DELETE FROM NoSuchTable")) }
        assertTrue(broken.hasError)
        // Both rows are still there, so the batch's first statements were rolled back with the
        // failing one.
        assertEquals("7,8", jobs())

        // The timeout turns a transaction that never finishes into a test failure after 20 seconds
        // instead of a hang.
        val done = withTimeout(20_000) { repo.executeBatch(info, batch.sql) }
        assertFalse(done.toString(), done.hasError)
        assertEquals("8", jobs())
    }
}
