/*
 * Returns true only for values that are MainMenuItem.Header instances, so null gives false.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import gr.dorbeno.sfa.activities.main.model.MainMenuItem

object MainViewModelLoadMenuInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean =
        item is MainMenuItem.Header
}
