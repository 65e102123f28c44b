package gr.dorbeno.sfa.documents.order.save

import org.json.JSONObject

/**
 * Pretty-prints the captured JSON object with four-space indentation whenever it is invoked.
 */
internal class OrderSubmitHandlerFullSaveClosure1x5(private val galaxyData: JSONObject) : () -> String {
    override fun invoke(): String = galaxyData.toString(4)
}
