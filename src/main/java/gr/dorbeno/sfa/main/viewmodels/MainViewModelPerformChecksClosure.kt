/*
 * Supplies a constant message text, produced only when invoked.
 */
package gr.dorbeno.sfa.main.viewmodels

internal object MainViewModelPerformChecksClosure : () -> String {
    override fun invoke() = "perform checks"
}
