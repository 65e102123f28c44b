/*
 * Pairs a user name with a device name as plain value data.
 */
package gr.dorbeno.sfa.activities.sync.model

data class SyncInfo(val userName: String, val deviceName: String) {

}
