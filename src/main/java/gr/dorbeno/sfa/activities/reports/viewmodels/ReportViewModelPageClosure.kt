/*
 * Builds a ReportPageInfo from a title and page, counting zero pages when the report data or its
 * page list is null.
 */
package gr.dorbeno.sfa.activities.reports.viewmodels

import gr.dorbeno.sfa.activities.reports.model.ReportData
import gr.dorbeno.sfa.activities.reports.model.ReportPageInfo

internal object ReportViewModelPageClosure : (String?, Int?, ReportData?) -> ReportPageInfo {

    override fun invoke(title: String?, page: Int?, data: ReportData?): ReportPageInfo {
        return ReportPageInfo(title, page, data?.pages?.size ?: 0)
    }

}
