/*
 * Runs a full download sync as the body of a SyncDownloadWorker and turns its outcome into a
 * WorkManager result. invoke moves the worker to the foreground, starts progress and command
 * listeners in the given scope, then calls download. download parses the requested entity groups
 * from the input data, runs a fixed sequence of sections through worker.executeWithRetry, and
 * publishes progress as the entity and profile lists become known. State is shared on the worker:
 * syncStart, profiles, entityStats and the two background jobs. Each outcome is reported to the
 * repo and to SyncCommunications, and the background jobs are cancelled on every exit.
 */
package gr.dorbeno.sfa.service.sync.download

import androidx.work.ListenableWorker
import gr.dorbeno.sfa.service.sync.SyncCommunications
import gr.dorbeno.sfa.utils.toLower
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Implements the suspend function type directly, so an instance can be passed wherever a suspend
 * (CoroutineScope) -> Result lambda is expected.
 */
internal class SyncDownloadWorkerDoWorkClosure2 (
    private val worker: SyncDownloadWorker
) : suspend (CoroutineScope) -> ListenableWorker.Result
{
    override suspend fun invoke(scope: CoroutineScope): ListenableWorker.Result {
        worker.createNotificationChannel(worker.applicationContext)
        val foreground = worker.createForegroundInfo(worker.applicationContext, worker.repo.getString("Λήψη δεδομένων..."), false, 0)
        worker.setForeground(foreground)
        with(worker) {
            scope.startProgressUpdates(app)
            scope.startListeningToCommands(app)
        }

        // Download later subtracts this from the current time for the summary, and passes it to
        // syncSucceeded.
        worker.syncStart = System.currentTimeMillis()

        try {
            // The CancellationException catch must stay before the general one. It is the type
            // coroutine cancellation throws on the JVM and a subclass of Exception, so swapping
            // the two would report a cancel as a failure.
            return try {
                download()
                ListenableWorker.Result.success()
            } catch (e: CancellationException) {
                worker.repo.syncFailed()
                stopProgress()
                SyncCommunications.downloadCancelled()
                // A cancelled download is reported, but the work itself still ends successfully
                ListenableWorker.Result.success()
            } catch (e: Exception) {
                worker.repo.syncFailed()
                stopProgress()
                SyncCommunications.downloadFailed(e)
                ListenableWorker.Result.failure()
            }

        } finally {
            // Runs on success, cancel and failure alike; cancel() only requests a stop and does
            // not wait for the jobs to end.
            worker.progressUpdateJob?.cancel()
            worker.commandJob?.cancel()
        }
    }
    /** The progress ticks end before the outcome is told, so no later tick takes its place in the flow. */
    private suspend fun stopProgress() = withContext(NonCancellable) { worker.progressUpdateJob?.cancelAndJoin() }

    private suspend fun download() {
        worker.repo.syncStarted()

        // Missing input aborts before any section runs.
        val entitiesStr = worker.inputData.getString("entities") ?: throw Throwable(worker.repo.getString("Δεν υπάρχουν δεδομένα προς λήψη") + "(1)")

        // Each group is "name:selected:entity1,entity2,..." and groups are separated by '|'
        val receivedEntityGroups = entitiesStr.split("|").map {
            val parts = it.split(":")
            val group = parts.getOrNull(0)
            // Only an exact "1" marks a group as selected; "0", "true" or a missing field all mean
            // unselected.
            val isSelected = "1" == parts.getOrNull(1)
            val groupEntities = parts.getOrNull(2)?.split(",")?.filter { it.isNotEmpty() }

            // "orders:1:a,,b" gives entities [a, b], and "orders:1:" keeps the group with an empty
            // list. "orders:1" has no third part, so that group is dropped.
            if (group != null && groupEntities != null) {
                SyncCommunications.DownloadEntity(group, groupEntities, isSelected)
            }
            else null
        }.filterNotNull()
        println(receivedEntityGroups.hashCode())
        // Entities come from selected groups only and are deduplicated after toLower, so "A" in
        // one group and "a" in another end up as one entry.
        val entities = receivedEntityGroups.filter { it.selected }.flatMap { it.entities }.map { it.toLower() }.distinct()
        // True only when an "all" group exists and is unselected. "all:0:x" gives true, while a
        // missing "all" group or "all:1:x" gives false.
        val isFullSync = (receivedEntityGroups.firstOrNull { it.group == "all" }?.selected == false)
        println(entities.hashCode())

        worker.updateProgressItems()
        worker.publishProgress(worker.app)

        val skippedEntities = worker.repo.loadIgnoredEntities().getOrNull() ?: listOf()

        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.CLEAR_FILES.id, SyncDownloadWorkerDoWorkClosure2x1(worker))
        val filteredEntities = worker.executeWithRetry(SyncDownloadWorker.DownloadSection.RETRIEVING_ENTITIES.id, SyncDownloadWorkerDoWorkFilteredEntitiesClosure2x1(worker, entities))
        worker.updateProgressItems(filteredEntities)
        worker.publishProgress(worker.app)

        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.PREPARING_DATABASE.id, SyncDownloadWorkerDoWorkClosure2x2(worker, entities))

        // Clearing first means the list holds only this run's profiles.
        worker.profiles.clear()

        val downloadedProfiles = worker.executeWithRetry(SyncDownloadWorker.DownloadSection.RETRIEVING_PROFILES.id, SyncDownloadWorkerDoWorkDownloadedProfilesClosure2x1(worker))
        // An empty profile list fails the whole sync through the general Exception catch.
        if (downloadedProfiles.isEmpty()) throw Exception(worker.repo.getString("Δεν μπόρεσαν να βρεθούν προφίλ"))
        worker.profiles.addAll(downloadedProfiles)

        worker.updateProgressItems(filteredEntities, worker.profiles)
        worker.publishProgress(worker.app)

        val tables = worker.executeWithRetry(SyncDownloadWorker.DownloadSection.INITIALIZING.id, SyncDownloadWorkerDoWorkImportClosure2x1(worker))

        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.CONNECTING.id + SyncDownloadWorker.COMMON_ID, SyncDownloadWorkerDoWorkClosure2x3(worker))
        // Entities that are not per profile are downloaded once, under COMMON_ID, with the last
        // flag set to true.
        worker.downloadProfileData(SyncDownloadWorker.COMMON_ID, tables, filteredEntities.filter { !it.perProfile }, isFullSync, skippedEntities, true)

        worker.profiles.forEachIndexed { index, profile ->
            worker.executeWithRetry(
                SyncDownloadWorker.DownloadSection.CONNECTING.id + profile.id,
                SyncDownloadWorkerDoWorkInvokeSuspendInlinedForEachIndexedLambda2x1(profile, worker)
            )
            // Per-profile entities are downloaded for each profile, and the last flag is true only
            // for the first profile (index 0).
            worker.downloadProfileData(profile.id, tables, filteredEntities.filter { it.perProfile }, isFullSync, skippedEntities, index == 0)
        }

        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.FINALIZING.id, SyncDownloadWorkerDoWorkClosure2x6(worker, tables))
        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.TRANSFER_DATA.id, SyncDownloadWorkerDoWorkClosure2x7(worker))
        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.UPKEEP.id, SyncDownloadWorkerDoWorkClosure2x8(worker))
        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.REPLACING_DATABASE.id, SyncDownloadWorkerDoWorkClosure2x9(worker))
        worker.executeWithRetry(SyncDownloadWorker.DownloadSection.CLEAR_FILES.id, SyncDownloadWorkerDoWorkClosure2x10(worker))
        val stats = worker.entityStats.values.toList()
        val duration = (System.currentTimeMillis() - worker.syncStart)

        // Progress stops before completion is announced. An exception thrown after
        // downloadCompleted, from generateReport or syncSucceeded, still reaches the failure path.
        val summary = worker.generateSummary(stats, duration, receivedEntityGroups)
        stopProgress()
        SyncCommunications.downloadCompleted(summary)

        val report = worker.generateReport(summary)

        worker.repo.syncSucceeded(worker.syncStart, report)
    }

}
