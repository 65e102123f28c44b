package gr.dorbeno.sfa.service.sync.download

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The commands a failed section waits for: a Cancel, or a Retry aimed at this section (and entity,
 * when one is given). Every other command passes by.
 */
internal class SyncDownloadWorkerWaitForActionInlinedFilterClosure(
    private val source: Flow<DownloadCommand>,
    private val sectionId: String,
    private val entityId: String?
) : Flow<DownloadCommand> {
    override suspend fun collect(collector: FlowCollector<DownloadCommand>) {
        source.collect { command ->
            if (command is DownloadCommand.Cancel ||
                (command is DownloadCommand.Retry && command.sectionId == sectionId && command.entityId == entityId)
            ) {
                collector.emit(command)
            }
        }
    }
}
