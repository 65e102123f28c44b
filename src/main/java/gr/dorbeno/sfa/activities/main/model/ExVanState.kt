/*
 * Models a closed set of states: Disabled, or one of the NotStarted or Started singleton groups.
 * This lets when expressions over it be exhaustive.
 */
package gr.dorbeno.sfa.activities.main.model

sealed class ExVanState {

    object Disabled : ExVanState()
    /**
     * Code can match the whole group with "is NotStarted".
     */
    sealed class NotStarted : ExVanState() {
        object ReportWaiting : NotStarted()
        object ReportReady : NotStarted()
        object ReportSuccess : NotStarted()
        object ReportError : NotStarted()
    }

    sealed class Started : ExVanState() {
        object NoTransfer : Started()
        object TransferSent : Started()
        object TransferError : Started()
    }
}
