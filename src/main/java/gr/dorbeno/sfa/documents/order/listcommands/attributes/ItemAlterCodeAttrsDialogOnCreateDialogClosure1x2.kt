/*
 * Wraps the dialog as a function object that passes the clicked view to its cancel method.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.view.View

internal class ItemAlterCodeAttrsDialogOnCreateDialogClosure1x2(private val receiver: ItemAlterCodeAttrsDialog) : (View) -> Unit {
	override fun invoke(view: View) {    // Delegate to the underlying dialog instance.
		this.receiver.cancel(view)
	}
}
