package gr.dorbeno.sfa.documents.utils

import org.json.JSONObject

/**
 * Builds the log message for the order JSON sent when computing a ticket result.
 */
internal class CommercialPolicyHandlerTicketComputeResultClosure(val jsonOrder: JSONObject) : () -> String {
  /**
   * Built lazily, so the JSON is turned into text only when the message is logged.
   */
  override fun invoke(): String = "json $jsonOrder"
}
