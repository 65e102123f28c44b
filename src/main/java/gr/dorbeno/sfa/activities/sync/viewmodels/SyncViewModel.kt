/*
 * Drives the sync screen: it loads either download options or upload entities from the repository,
 * tracks what the user picks, starts the sync through SyncCommunications, and turns that object's
 * download and upload flow events into one SyncState exposed on state. Every change to the shared
 * lists and flags ends in updateState, which chooses a single state by priority: report first,
 * then message, then progress while working, then the selection screens. The working flag blocks
 * most user actions while a sync runs. The upload or download mode is fixed at construction from
 * the intent.
 */
package gr.dorbeno.sfa.activities.sync.viewmodels

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.sync.model.SyncDownloadInstructionData
import gr.dorbeno.sfa.activities.sync.model.SyncInfo
import gr.dorbeno.sfa.activities.sync.model.SyncProgress
import gr.dorbeno.sfa.activities.sync.model.SyncProgressData
import gr.dorbeno.sfa.activities.sync.model.SyncReportItem
import gr.dorbeno.sfa.activities.sync.model.SyncSelectionData
import gr.dorbeno.sfa.activities.sync.model.SyncSelectionItem
import gr.dorbeno.sfa.activities.sync.model.SyncState
import gr.dorbeno.sfa.activities.sync.model.SyncUploadInstructionData
import gr.dorbeno.sfa.data.repos.SyncRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.service.sync.SyncCommunications
import gr.dorbeno.sfa.service.sync.SyncStatus
import gr.dorbeno.sfa.service.sync.SyncSummary
import gr.dorbeno.sfa.service.sync.download.DownloadEvent
import gr.dorbeno.sfa.service.sync.download.DownloadProgress
import gr.dorbeno.sfa.service.sync.upload.UploadEvent
import gr.dorbeno.sfa.service.sync.upload.UploadProgress
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SyncViewModel(
    application: Application,
    repo: SyncRepository,
    intent: Intent?,
    runInit: Boolean = true
) :
    CoreViewModel<SyncRepository>(application, repo, runInit) {

    /**
     * Text shown as a SyncState.Message; while it is non-null it hides progress and selection, and
     * only a report outranks it.
     */
    internal var syncMessage: String? = null
    /**
     * Kept so reportItemClick can rebuild the report when a group is toggled.
     */
    private var lastSummary: SyncSummary? = null
    private var syncDuration: Long = 0L
    /**
     * True from start() or the first progress event until a summary, cancel or failure;
     * initialize, upload, itemSelected and backPressed do nothing while it is set.
     */
    internal var working = false
    /**
     * Mode flag: true when the intent lacks the extra, null when there is no intent, in which case
     * neither selection state is ever posted.
     */
    private val uploading = intent?.getBooleanExtra("SyncViewModel_upload", true)
    private val selectionItems = ArrayList<SyncSelectionData>()
    /**
     * Ids of the chosen download options; ALL_ITEMS_ID is kept exclusive of the others by
     * itemSelected.
     */
    private val selection = ArrayList<String>()
    /**
     * Ids of upload groups that show their entities; initialize adds every group, and
     * getUploadSelectionItems drops entities of groups not in this list.
     */
    private val expandedGroups = ArrayList<String>()
    private val reportItems = ArrayList<SyncReportItem>()
    private val progressItems = ArrayList<SyncProgressData>()
    /**
     * A missing key counts as expanded, so only an explicit false collapses a report group.
     */
    private val expandedReportGroups = mutableMapOf<String, Boolean>()

    private val downloadInstructions = ArrayList<SyncDownloadInstructionData>()
    private val uploadInstructions = ArrayList<SyncUploadInstructionData>()

    /**
     * Rebuilt on every read so each posted state carries the current user and device names; a null
     * user name becomes an empty string.
     */
    private val syncInfo: SyncInfo
        get() = SyncInfo(
            repo.userName ?: "",
            repo.getDeviceName()
        )

    private val mutableState = MutableLiveData<SyncState>(SyncState.Loading)
    val state: LiveData<SyncState> = mutableState

    /**
     * Null flow values are skipped. The first updateState posts a state built from the still-empty
     * lists, because initialize fills them later inside a coroutine.
     */
    init {
        SyncCommunications.downloadFlow.onEach { it?.let { event -> newDownloadEvent(event) } }.launchIn(viewModelScope)
        SyncCommunications.uploadFlow.onEach { it?.let { event -> newUploadEvent(event) } }.launchIn(viewModelScope)

        updateState()
        initialize(uploading)
    }

    /**
     * Upload events other than completion and progress are ignored here.
     */
    private fun newUploadEvent(event: UploadEvent) {
        if (event is UploadEvent.Completed) {
            showSummary(event.report)
        } else if (event is UploadEvent.Progress) {
            updateUploadProgress(event.progress)
        }
    }

    /**
     * Cancelled is compared by equality, while the other three events are matched by type and
     * carry a report, progress list or error.
     */
    private fun newDownloadEvent(event: DownloadEvent) {
        if (event == DownloadEvent.Cancelled) {
            cancelWork()
        } else if (event is DownloadEvent.Completed) {
            showSummary(event.report)
        } else if (event is DownloadEvent.Progress) {
            updateDownloadProgress(event.progress)
        } else if (event is DownloadEvent.Failed) {
            // the worker has ended: its reason shows, as a stop does
            viewModelScope.launch(block = SyncViewModelCancelWorkClosure())
            working = false
            // Falls back to the throwable's toString when it has no message.
            syncMessage = event.error.message ?: event.error.toString()
            updateState()
        }
    }

    /**
     * In download mode the full-sync option is always listed first, and the repository's extra
     * options are added only when the current and last schema versions match. In upload mode the
     * instructions are loaded once and reused on later calls, and the entities are flattened into
     * group headers, each followed by its entities. A null upload value loads nothing and only
     * refreshes the state.
     */
    fun initialize(upload: Boolean?) {
        if (working) return

        viewModelScope.launch {
            try {
                if (upload == false) {
                    selection.clear()
                    // Cleared before rebuilding so repeated calls do not stack duplicate options.
                    downloadInstructions.clear()

                    // sync all
                    downloadInstructions.add(
                        SyncDownloadInstructionData(
                            ALL_ITEMS_ID, getString("Πλήρης Συγχρονισμός"), listOf()
                        )
                    )

                    if (repo.currentSchemaVersion() == repo.lastSchemaVersion()) {
                        // sync other options
                        repo.loadDownloadInfo().getOrNull()?.also { downloadInstructions.addAll(it) }
                    }

                    selectionItems.clear()
                    selectionItems.addAll(downloadInstructions.map { SyncSelectionData(it.id, it.name) })
                } else if (upload == true) {
                    if (uploadInstructions.isEmpty()) {
                        uploadInstructions.addAll(repo.loadUploadInfo().getOrThrow)
                    }
                    // A failure here lands in the catch block below, which sets a message in
                    // upload mode only.
                    val entities = repo.loadEntitiesToUpload(uploadInstructions).getOrThrow
                    selectionItems.clear()
                    expandedGroups.clear()
                    var lastGroup: SyncSelectionData? = null

                    // A header is added only when the group differs from the one before it, so
                    // entities of the same group must arrive next to each other to share one
                    // header.
                    for (data in entities) {
                        val group = SyncSelectionData(data.groupId, data.groupName, isGroup = true)
                        // This runs for every entity, so a group id can appear in the list more
                        // than once.
                        expandedGroups.add(group.id)

                        if (lastGroup != group) {
                            selectionItems.add(group)
                            lastGroup = group
                        }

                        selectionItems.add(
                            SyncSelectionData(
                                data.key,
                                data.description,
                                data.groupId,
                                status = data.status
                            )
                        )
                    }
                }
            } catch (t: Throwable) {
                // In download mode the message stays null, so the download selection is still
                // shown with whatever options were loaded.
                reportError(t, true)
                syncMessage =
                    if (upload == true) getString("Υπήρξε πρόβλημα κατά την εύρεση δεδομένων προς αποστολή") else null
            } finally {
                updateState()
            }
        }
    }

    fun upload() {
        if (working) return

        viewModelScope.launch(block = SyncViewModelUploadClosure())
    }

    /**
     * In upload mode nothing is toggled and the state is only reposted. Download example: with
     * [all], picking "x" gives [x]; with [x, y], picking all gives [all]; with [x], picking "x"
     * gives [].
     */
    fun itemSelected(id: String) {
        if (working) return

        // toggle selection for entity
        if (uploading == false) {
            when {
                id in selection -> selection.remove(id)
                id == ALL_ITEMS_ID -> {
                    selection.clear()
                    selection.add(id)
                }
                else -> {
                    selection.remove(ALL_ITEMS_ID)
                    selection.add(id)
                }
            }
        }

        updateState()
    }

    /**
     * Upload sends every selection item that has a groupId. Download sends every instruction with
     * a flag saying whether its id is selected, and starts only when at least one flag is set.
     * Errors are reported, and the state is reposted in every case.
     */
    fun start() {
        try {
            if (uploading == true) {
                val entities = selectionItems.mapNotNull { item ->
                    item.groupId?.let {
                        SyncCommunications.UploadEntity(it, item.id, item.name)
                    }
                }
                SyncCommunications.startUpload(app, entities)
                working = true
            } else if (uploading == false && selection.isNotEmpty()) {
                val entities = downloadInstructions.map {
                    SyncCommunications.DownloadEntity(it.id, it.entities, selection.contains(it.id))
                }
                // make sure atleast 1 is selected
                if (entities.count { it.selected } > 0) {
                    SyncCommunications.startDownload(app, entities)
                    working = true
                }
            }
        } catch (e: Throwable) {
            reportError(e)
        } finally {
            updateState()
        }
    }

    /**
     * Marked synchronized like updateState, which it calls, because progressItems is replaced from
     * flow events.
     */
    @Synchronized
    fun itemClick(sectionId: String, entityId: String?) {
        val index = progressItems.indexOfFirst { it.sectionId == sectionId && it.entityId == entityId }
        if (index == -1) return
        val item = progressItems[index]

        // A header with children toggles its expansion unless it is still working. A row without
        // children that has an error toggles whether its full error text is shown. Any other click
        // leaves the row as it was.
        when {
            item.entityId == null && item.childCount > 0 && item.status != SyncProgress.Status.WORKING -> progressItems[index] =
                item.copy(expanded = !item.expanded)
            item.childCount == 0 && item.error != null -> progressItems[index] =
                item.copy(fullError = !item.fullError)
        }

        updateState()
    }

    fun reportItemClick(id: String) {
        // Cycles the stored flag: missing (expanded) becomes false, false becomes true, and true
        // becomes false.
        expandedReportGroups[id] = expandedReportGroups[id] == false
        lastSummary?.also {
            buildReport(it)
            updateState()
        }
    }

    fun retry(sectionId: String, entityId: String?) {
        // Retry applies only in download mode; a null or true mode returns at once.
        if (uploading != false) return

        viewModelScope.launch(block = SyncViewModelRetryClosure(sectionId, entityId))
    }

    fun cancel() {
        viewModelScope.launch(block = SyncViewModelCancelClosure())
    }

    /**
     * Loading is posted before Finish so the screen is not redrawn from stale state while it
     * closes.
     */
    fun backPressed() {
        if (working) return

        mutableState.postValue(SyncState.Loading)
        command.postValue(ScreenCommand.Finish)
    }

    /**
     * Runs on a Cancelled download event and shows the user-stopped message instead of progress.
     */
    private fun cancelWork() {
        viewModelScope.launch(block = SyncViewModelCancelWorkClosure())
        working = false
        syncMessage = getString("Η διαδικασία διακόπηκε από το χρήστη")
        updateState()
    }

    private fun showSummary(summary: SyncSummary) {
        // Both the download and upload channels are cleared before the report is built. Once
        // reportItems is non-empty, updateState shows the report ahead of every other state.
        viewModelScope.launch {
            SyncCommunications.clearDownload()
            SyncCommunications.clearUpload()

            buildReport(summary)
            working = false
            syncMessage = null
            updateState()
        }
    }

    private fun buildReport(summary: SyncSummary) {
        lastSummary = summary
        syncDuration = summary.time
        reportItems.clear()
        // Upload reports are a flat list in which only the item equal to the summary's last item
        // is marked last.
        if (summary.upload) {
            reportItems.addAll(summary.items.map {
                SyncReportItem.Entity(
                    it.entity,
                    it.name,
                    success = it.success,
                    isLast = it == summary.items.last()
                )
            })
        } else {
            // Download items are grouped by their group; a null group falls under ALL_ITEMS_ID and
            // the full-sync label. A blank name adds a failed, collapsed group row. Otherwise a
            // header is added the first time its name is seen, and the entity row is added only
            // while that group is expanded.
            summary.items.forEach {
                val groupId = it.group ?: ALL_ITEMS_ID
                val expanded = expandedReportGroups[groupId] != false
                val groupName = if (it.group != null && it.group != ALL_ITEMS_ID) it.group else getString("Πλήρης Συγχρονισμός")
                if (it.name.isBlank()) {
                    // error
                    reportItems.add(SyncReportItem.Group(it.group ?: ALL_ITEMS_ID, groupName, false, false))
                } else {
                    if (reportItems.count { other -> other is SyncReportItem.Group && other.name == groupName } == 0) {
                        reportItems.add(
                            SyncReportItem.Group(
                                it.group ?: ALL_ITEMS_ID,
                                groupName,
                                true,
                                expanded
                            )
                        )
                    }

                    if (expanded) {
                        reportItems.add(
                            SyncReportItem.Entity(
                                it.name,
                                records = it.count,
                                isLast = it == summary.items.lastOrNull { g -> g.group == it.group }
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all progress rows from the full list on each event. A header is emitted whenever
     * the entity changes from the previous item, and every entity of that kind is scanned to
     * derive its status. Example: children [FINISHED, NONE] give WORKING, and any ERROR gives
     * ERROR.
     */
    private fun updateUploadProgress(progress: List<UploadProgress>) {
        working = true
        val resultItems = ArrayList<SyncProgressData>()
        var lastGroup: SyncProgressData? = null

        progress.forEach { prog ->
            if (lastGroup == null || lastGroup!!.sectionId != prog.entity) {
                val oldGroup = progressItems.firstOrNull { it.sectionId == prog.entity && it.entityId == null }
                val items = progress.filter { it.entity == prog.entity }

                val errors = items.count { it.status == SyncStatus.ERROR }
                val status = when {
                    errors > 0 -> SyncProgress.Status.ERROR
                    items.all { it.status == SyncStatus.FINISHED } -> SyncProgress.Status.FINISHED
                    items.any {
                        it.status == SyncStatus.WORKING ||
                                it.status == SyncStatus.STARTED ||
                                it.status == SyncStatus.FINISHED
                    } -> SyncProgress.Status.WORKING
                    else -> SyncProgress.Status.NONE
                }

                lastGroup = SyncProgressData(
                    prog.entity,
                    text = prog.entity, // group name,
                    status = status,
                    expanded = (oldGroup == null || oldGroup.expanded) && prog.entity != "load_settings",
                    childCount = items.size
                )

                resultItems.add(lastGroup!!)
            }

            val oldItem = progressItems.firstOrNull { it.sectionId == prog.entity && it.entityId == prog.id }

            resultItems.add(
                SyncProgressData(
                    sectionId = prog.entity,
                    text = prog.description,
                    entityId = prog.id,
                    status = calcFrom(prog.status, false),
                    error = prog.error,
                    fullError = oldItem?.fullError == true,
                    parentIdx = lastGroup?.let { resultItems.indexOf(it) }?.let { if (it >= 0) it else null }
                )
            )
        }

        progressItems.clear()
        progressItems.addAll(resultItems)
        updateState()
    }

    /**
     * Each download section becomes a header followed by its children, and the previous rows are
     * looked up by ids to carry over the expansion and full-error flags.
     */
    private fun updateDownloadProgress(progress: List<DownloadProgress>) {
        working = true
        val resultItems = ArrayList<SyncProgressData>()

        progress.forEach { prog ->
            val oldGroup = progressItems.firstOrNull { it.sectionId == prog.id && it.entityId == null }
            // A section collapses when it moves from WORKING to FINISHED. Otherwise it is expanded
            // while working or if it was expanded before. Example: a new section with status NONE
            // starts collapsed; one with status WORKING starts expanded.
            val expanded = (oldGroup?.status != SyncProgress.Status.WORKING || prog.status != SyncStatus.FINISHED) &&
                    (prog.status == SyncStatus.WORKING || oldGroup?.expanded == true)
            val group = SyncProgressData(
                prog.id,
                text = prog.description, // group name,
                status = calcFrom(prog.status, prog.children.isEmpty()),
                error = prog.error,
                fullError = oldGroup?.fullError == true,
                expanded = expanded,
                childCount = prog.children.size,
                duration = prog.duration
            )

            resultItems.add(group)

            prog.children.forEach { child ->
                val oldItem =
                    progressItems.firstOrNull { it.sectionId == prog.id && it.entityId == child.id }

                resultItems.add(
                    SyncProgressData(
                        sectionId = prog.id,
                        text = child.description,
                        entityId = child.id,
                        status = calcFrom(child.status, true),
                        error = child.error,
                        fullError = oldItem?.fullError == true,
                        duration = child.duration,
                        parentIdx = resultItems.indexOf(group).let { idx -> if (idx >= 0) idx else null }
                    )
                )
            }
        }

        progressItems.clear()
        progressItems.addAll(resultItems)
        updateState()
    }

    /**
     * Maps service statuses to view statuses, and turns ERROR into RETRY only when the caller
     * allows it.
     */
    private fun calcFrom(status: SyncStatus, allowRetry: Boolean): SyncProgress.Status =
        when (status) {
            SyncStatus.ERROR -> if (allowRetry) SyncProgress.Status.RETRY else SyncProgress.Status.ERROR
            SyncStatus.FINISHED -> SyncProgress.Status.FINISHED
            SyncStatus.NONE -> SyncProgress.Status.NONE
            SyncStatus.STARTED -> SyncProgress.Status.WORKING
            SyncStatus.WORKING -> SyncProgress.Status.WORKING
        }

    @Synchronized
    private fun updateState() {
        // Branch order sets priority, and the first match wins. With uploading null and none of
        // the earlier branches matching, nothing is posted.
        when {
            reportItems.isNotEmpty() -> mutableState.postValue(
                SyncState.SyncReport(
                    syncInfo,
                    DateTimeUtils.prettifyDuration(syncDuration),
                    reportItems.toList()
                )
            )
            syncMessage != null -> mutableState.postValue(SyncState.Message(syncInfo, syncMessage ?: ""))
            working && progressItems.isEmpty() -> mutableState.postValue(SyncState.Loading)
            working -> {
                val progress = ArrayList<SyncProgress>()

                progressItems.forEach {
                    // parentIdx is bounds-checked because it indexes into progressItems as it
                    // stands now.
                    val parent =
                        if (it.parentIdx != null && it.parentIdx >= 0 && it.parentIdx < progressItems.size) progressItems[it.parentIdx] else null
                    // Headers are always shown. Children are shown only under a header that is
                    // expanded, failed or still working.
                    if (
                        it.entityId == null ||
                        parent?.expanded == true ||
                        parent?.status == SyncProgress.Status.ERROR ||
                        parent?.status == SyncProgress.Status.WORKING
                    ) {
                        progress.add(
                            SyncProgress(
                                it.sectionId,
                                it.entityId,
                                it.entityId == null && it.childCount > 0,
                                it.expanded,
                                it.text,
                                it.status,
                                it.duration,
                                if (it.fullError) it.error else null
                            )
                        )
                    }
                }

                val selections = when {
                    uploading == true -> getUploadSelectionItems(selectionItems)
                    uploading == false -> getDownloadSelectionItems(selectionItems, selection)
                    else -> emptyList()
                }

                mutableState.postValue(SyncState.Sync(
                    syncInfo,
                    uploading != false,
                    selections,
                    progress
                ))
            }
            uploading == true && selectionItems.isEmpty() -> mutableState.postValue(
                SyncState.DashError(
                    syncInfo,
                    getString("Δεν βρέθηκαν εγγραφές")
                )
            )
            uploading == true -> mutableState.postValue(
                SyncState.UploadSelection(
                    syncInfo,
                    true,
                    getUploadSelectionItems(selectionItems)
                )
            )
            uploading == false -> {
                mutableState.postValue(
                    SyncState.DownloadSelection(
                        syncInfo,
                        selection.isNotEmpty(),
                        getDownloadSelectionItems(selectionItems, selection)
                    )
                )
            }
        }
    }

    /**
     * A group is drawn as TOP when expanded and SINGLE otherwise. An entity of an expanded group
     * is BOTTOM when it is the last item with that groupId and MIDDLE otherwise. Entities of other
     * groups are dropped.
     */
    private fun getUploadSelectionItems(selectionItems: List<SyncSelectionData>): List<SyncSelectionItem> {
        return selectionItems.mapIndexedNotNull { index, selectionData ->
            val lastChild = !selectionData.isGroup && selectionItems.indexOfLast { it.groupId == selectionData.groupId } == index
            when {
                (selectionData.isGroup && selectionData.id in expandedGroups) -> SyncSelectionItem.UploadGroup(
                    selectionData.id,
                    selectionData.name,
                    true,
                    SyncSelectionItem.BackgroundStyle.TOP
                )
                (selectionData.isGroup) -> SyncSelectionItem.UploadGroup(
                    selectionData.id,
                    selectionData.name,
                    true,
                    SyncSelectionItem.BackgroundStyle.SINGLE
                )
                (selectionData.groupId in expandedGroups && lastChild) -> SyncSelectionItem.UploadEntity(
                    selectionData.id,
                    selectionData.name,
                    SyncSelectionItem.UploadStatus.fromValue(selectionData.status),
                    true,
                    SyncSelectionItem.BackgroundStyle.BOTTOM
                )
                (selectionData.groupId in expandedGroups) -> SyncSelectionItem.UploadEntity(
                    selectionData.id,
                    selectionData.name,
                    SyncSelectionItem.UploadStatus.fromValue(selectionData.status),
                    true,
                    SyncSelectionItem.BackgroundStyle.MIDDLE
                )
                else -> null
            }
        }
    }

    /**
     * Styles follow the position in the list. Example: three options give TOP, MIDDLE, BOTTOM, and
     * a single option gives SINGLE.
     */
    private fun getDownloadSelectionItems(
        selectionItems: List<SyncSelectionData>,
        selection: List<String>
    ): List<SyncSelectionItem.DownloadOption> {
        val total = selectionItems.size

        return selectionItems.mapIndexed { index, it ->
            val style = when {
                total == 1 -> SyncSelectionItem.BackgroundStyle.SINGLE
                index == 0 -> SyncSelectionItem.BackgroundStyle.TOP
                index == total - 1 -> SyncSelectionItem.BackgroundStyle.BOTTOM
                else -> SyncSelectionItem.BackgroundStyle.MIDDLE
            }

            SyncSelectionItem.DownloadOption(
                it.id,
                it.name,
                it.id in selection,
                style
            )
        }
    }

    companion object {
        const val TAG = "SyncViewModel"
        /**
         * Id of the full-sync option; it is also the report group used for items without a group.
         */
        const val ALL_ITEMS_ID = "all"
    }
}
