package gr.dorbeno.sfa.documents.order.save

/**
 * Builds a log message naming OrderSubmitHandler and the captured collection id.
 */
internal class OrderSubmitHandlerFullSaveClosure1x2(private val collectionId: String) : () -> String {
    override fun invoke(): String = "OrderSubmitHandler collectionId $collectionId"
}
