/*
 * Builds an error message naming month and value; either one prints as "null".
 */
package gr.dorbeno.sfa.main.viewmodels

internal class MainViewModelBuildSalesWidgetClosure2x1(private val month: String?, private val value: Float?) : () -> String {
    override fun invoke() = "Error loading sales values for $month,$value"
}
