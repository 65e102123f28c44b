/*
 * Creates a new CancellationReceiver bound to the captured view model on each call.
 */
package gr.dorbeno.sfa.screens.details

internal class DetailsViewModelCancellationReceiverClosure2(val model: DetailsViewModel) : () -> CancellationReceiver {
    override fun invoke(): CancellationReceiver = CancellationReceiver(this)
}
