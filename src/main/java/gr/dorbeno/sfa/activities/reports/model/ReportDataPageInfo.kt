/*
 * Gives one report page's height and width as Double values.
 */
package gr.dorbeno.sfa.activities.reports.model

data class ReportDataPageInfo(val height: Double, val width: Double)
