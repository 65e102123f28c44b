/*
 * Maps a main menu header to its id, usable as a key selector for headers.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import gr.dorbeno.sfa.activities.main.model.MainMenuItem

internal object MainViewModelLoadMenuHeadersClosure2 : (MainMenuItem.Header) -> String {
    override fun invoke(item: MainMenuItem.Header): String =
        item.id
}
