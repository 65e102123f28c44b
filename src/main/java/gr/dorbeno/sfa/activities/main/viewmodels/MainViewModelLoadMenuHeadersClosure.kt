/*
 * Reads a main menu header's expanded flag, for use as a predicate over headers.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import gr.dorbeno.sfa.activities.main.model.MainMenuItem

internal object MainViewModelLoadMenuHeadersClosure : (MainMenuItem.Header) -> Boolean {
    override fun invoke(item: MainMenuItem.Header): Boolean =
        item.expanded
}
