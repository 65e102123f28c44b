/*
 * Builds a message naming the field that changed, its new value and the widget's name.
 */
package gr.dorbeno.sfa.documents.opportunities

import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget

internal class OpportunityManagerOnValueChangedClosure(
        private val name: String,
        private val value: String,
        private val widget: DetailItemWidget?
    ) : () -> String {
        override fun invoke(): String {
            // A null widget appears as null in the text instead of throwing.
            return "value changed for $name to $value on ${widget?.name}"
        }
    }
