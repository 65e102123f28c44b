/*
 * Turns any (View) -> Unit function into a click listener that hands each clicked view to it.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.view.View

internal class ItemAttributesDialogSamAndroidViewViewOnClickListenerClosure0(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        function(view)
    }
}
