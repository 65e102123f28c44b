/*
 * Function object that passes a possibly null list of menu items straight to the adapter's
 * submitList, where ListAdapter diffs it against the list currently shown.
 */
package gr.dorbeno.sfa.activities.main

import gr.dorbeno.sfa.activities.main.adapters.MainMenuAdapter
import gr.dorbeno.sfa.activities.main.model.MainMenuItem

internal class MainActivitySetUpObserversClosure(private val adapter: MainMenuAdapter) :
        (List<MainMenuItem>?) -> Unit {
    override fun invoke(menuItems: List<MainMenuItem>?) {
        this.adapter.submitList(menuItems)
    }
}
