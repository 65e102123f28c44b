/*
 * Contract for a drawer view model with a single call that shows company selection.
 */
package gr.dorbeno.sfa.main.viewmodels

interface IDrawerViewModel {
    fun showCompanySelect()
}
