/*
 * Serializes the wrapped JSON object to text each time it is called.
 */
package gr.dorbeno.sfa.modules.transform

import org.json.JSONObject

internal class TransformDocumentModuleBuildPostDataClosure2(private val data: JSONObject) : () -> String {
    override fun invoke() = this.data.toString(0)
}
