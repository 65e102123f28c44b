/*
 * Adapts a (View) -> Unit function to View.OnClickListener by calling it with the clicked view.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.view.View

internal class ItemAlterCodeAttrsDialogSamAndroidViewViewOnClickListenerClosure0(private val function: (View) -> Unit) : View.OnClickListener {
	override fun onClick(view: View) {
		function(view)
	}
 }
