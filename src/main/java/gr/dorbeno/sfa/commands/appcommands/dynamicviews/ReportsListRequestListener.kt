/*
 * Main-thread callbacks from DynamicViewsHandler: the fetched reports, or a possibly null error
 * message.
 */
package gr.dorbeno.sfa.commands.appcommands.dynamicviews

import gr.dorbeno.sfa.data.api.entities.DynamicViewReport

interface ReportsListRequestListener {

    fun onReceivedList(reportsList: ArrayList<DynamicViewReport>)
    fun onError(errorMessage: String?)
}
