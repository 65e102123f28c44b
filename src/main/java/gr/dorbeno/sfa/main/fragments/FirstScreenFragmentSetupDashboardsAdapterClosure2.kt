/*
 * Wraps a view model's clickWidget as a (SideWidget.Widget) -> Unit function, so code that takes
 * only a function can pass the clicked widget straight to the view model.
 */
package gr.dorbeno.sfa.main.fragments

import gr.dorbeno.sfa.main.model.SideWidget
import gr.dorbeno.sfa.main.viewmodels.IFirstScreenViewModel
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class FirstScreenFragmentSetupDashboardsAdapterClosure2(private val receiver: IFirstScreenViewModel) : (SideWidget.Widget) -> Unit {
    val name: String get() = "clickWidget"
    fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(IFirstScreenViewModel::class.java)
    fun getSignature(): String = "clickWidget(Lgr/dorbeno/sfa/main/model/SideWidget\$Widget;)V"
    override fun invoke(widget: SideWidget.Widget) {
        receiver.clickWidget(widget)
    }
}
