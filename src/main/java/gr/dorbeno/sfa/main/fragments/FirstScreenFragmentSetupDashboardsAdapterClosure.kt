/*
 * Wraps a view model's switchWidget as a plain (String) -> Unit function, so code that takes only
 * a function can forward a widget id to the view model.
 */
package gr.dorbeno.sfa.main.fragments

import gr.dorbeno.sfa.main.viewmodels.IFirstScreenViewModel
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class FirstScreenFragmentSetupDashboardsAdapterClosure(private val receiver: IFirstScreenViewModel) : (String) -> Unit {
    val name: String get() = "switchWidget"
    fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(IFirstScreenViewModel::class.java)
    fun getSignature(): String = "switchWidget(Ljava/lang/String;)V"
    override fun invoke(id: String) {
        receiver.switchWidget(id)
    }
}
