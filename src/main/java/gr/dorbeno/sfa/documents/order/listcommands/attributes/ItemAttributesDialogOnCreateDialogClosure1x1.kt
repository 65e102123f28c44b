/*
 * Wraps the dialog's save method as a (View) -> Unit function, so invoking it passes the view
 * straight to save. The other members report that method's name, owning class and JVM signature.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.view.View
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ItemAttributesDialogOnCreateDialogClosure1x1(private val receiver: ItemAttributesDialog) : (View) -> Unit {
    override operator fun invoke(view: View) {
        return receiver.save(view)
    }

    val name: String
        get() {
            return "save"
        }

    fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ItemAttributesDialog::class.java)
    }

    fun getSignature(): String {
        return "save(Landroid/view/View;)V"
    }
}
