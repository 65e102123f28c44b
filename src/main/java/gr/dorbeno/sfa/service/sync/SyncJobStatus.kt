/*
 * States of a sync job; new jobs default to None.
 */
package gr.dorbeno.sfa.service.sync

enum class SyncJobStatus {
    None,
    Working,
    Error,
    Finished
}
