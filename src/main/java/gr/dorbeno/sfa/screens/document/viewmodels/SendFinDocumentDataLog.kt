package gr.dorbeno.sfa.screens.document.viewmodels

/**
 * Supplies, when invoked, a fixed log message saying collection sending has started.
 */
private object SendFinDocumentDataLog: () -> String {
    override fun invoke(): String  = "collection sending..."
}
