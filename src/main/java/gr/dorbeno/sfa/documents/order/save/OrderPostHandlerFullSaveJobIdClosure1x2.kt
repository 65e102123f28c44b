/*
 * Builds "Calculated " followed by the manager's documentIsCalculated result, evaluated only when
 * invoked.
 */
package gr.dorbeno.sfa.documents.order.save

internal class OrderPostHandlerFullSaveJobIdClosure1x2(private val fullSave: OrderPostHandlerFullSaveClosure) : () -> String {
    override fun invoke() = "Calculated " + fullSave.owner.manager.documentIsCalculated()
}
