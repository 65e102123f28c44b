/*
 * Builds a message from a Result's value; a non-String or null value makes the cast throw.
 */
package gr.dorbeno.sfa.activities.pdfsignature.viewmodels

import gr.dorbeno.sfa.data.Result

internal class PdfSignViewModelGetPDFRelDocExistsClosure(
    private val result: Result<*>,
) : Function0<String> {
    override fun invoke() = "Result from rel docs = ${result.value as String}"
}
