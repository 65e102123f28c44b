/*
 * Returns the wrapped builder's text as it stands at each call.
 */
package gr.dorbeno.sfa.modules.transform

internal class TransformDocumentModuleBuildInsertClosure(private val insert: StringBuilder) : () -> String {
    override fun invoke() = this.insert.toString()
}
