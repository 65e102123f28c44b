/*
 * Builds, only when invoked, a message containing the full JSON list payload.
 */
package gr.dorbeno.sfa.data.repos

import org.json.JSONObject

internal class ListRepositorySendListClosure2(private val json: JSONObject) : () -> String {
    override fun invoke(): String {
        return "Sending list data : $json"
    }

}
