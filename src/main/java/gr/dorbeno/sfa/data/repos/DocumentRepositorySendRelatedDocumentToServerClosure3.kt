/*
 * Returns the captured encoded string unchanged on every call.
 */
package gr.dorbeno.sfa.data.repos

class DocumentRepositorySendRelatedDocumentToServerClosure3(private val encodedFile: String) : () -> String {
    override fun invoke(): String = encodedFile
}
