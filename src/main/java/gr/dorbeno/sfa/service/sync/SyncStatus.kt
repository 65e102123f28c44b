/*
 * Enumerates five sync states, from NONE through ERROR or FINISHED.
 */
package gr.dorbeno.sfa.service.sync

enum class SyncStatus {
    NONE,
    STARTED,
    WORKING,
    ERROR,
    FINISHED
}
