/*
 * Deferred supplier that returns the stored encoded string unchanged.
 */
package gr.dorbeno.sfa.data.repos

private class EncodedFileProvider(
    private val encodedFile: String
) : Function0<String> {
    override fun invoke(): String {
        return encodedFile
    }
}
