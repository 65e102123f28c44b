/*
 * Supplies a fixed message text, built only when the caller invokes it.
 */
package gr.dorbeno.sfa.main.viewmodels

internal object MainViewModelActivityResumeClosure : () -> String {
    override fun invoke() = "run resume code"
}
