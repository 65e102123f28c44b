/*
 * Builds a log message containing the workshift JSON, pretty-printed with four-space indentation.
 */
package gr.dorbeno.sfa.data.repos

import org.json.JSONObject

class ShiftRepositorySendWorkShiftClosure2(private val galaxyData: JSONObject) : () -> String {
    override fun invoke(): String = "sending workshift data: ${galaxyData.toString(4)}"
}
