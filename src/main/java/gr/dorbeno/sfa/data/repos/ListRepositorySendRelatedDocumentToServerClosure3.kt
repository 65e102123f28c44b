/*
 * Hands back the captured encoded file string unchanged when invoked.
 */
package gr.dorbeno.sfa.data.repos

internal class ListRepositorySendRelatedDocumentToServerClosure3(private val encodedFile: String) : () -> String {
    override fun invoke(): String {
        return encodedFile
    }

}
