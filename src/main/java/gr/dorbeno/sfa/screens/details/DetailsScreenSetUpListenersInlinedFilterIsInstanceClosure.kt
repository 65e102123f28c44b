/*
 * A predicate that is true only when the item is a FloatingActionButton.
 */
package gr.dorbeno.sfa.screens.details

import com.github.clans.fab.FloatingActionButton

object DetailsScreenSetUpListenersInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item is FloatingActionButton
}
