/*
 * Function object that passes each clicked menu item to the view model's menuItemClick, and
 * matches the click-listener type that MainMenuAdapter takes.
 */
package gr.dorbeno.sfa.activities.main

import gr.dorbeno.sfa.activities.main.model.MainMenuItem
import gr.dorbeno.sfa.activities.main.viewmodels.MainViewModel

internal class MainActivityMenuAdapterClosure2x1(private val model: MainViewModel) :
        (MainMenuItem) -> Unit {
    override fun invoke(item: MainMenuItem) {
        this.model.menuItemClick(item)
    }
}
