package gr.dorbeno.sfa.main.fragments

import gr.dorbeno.sfa.main.model.SideWidget
import gr.dorbeno.sfa.main.viewmodels.IFirstScreenViewModel
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Callable reference to IFirstScreenViewModel.clickWidget bound to one view model, so the adapter
 * can report clicked widgets without holding the fragment.
 */
internal class FirstScreenFragmentSetupDashboardsAdapterClosure2(f: IFirstScreenViewModel) : FunctionReference(1, f), (SideWidget.Widget) -> Unit {
    override val name: String get() = "clickWidget"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(IFirstScreenViewModel::class.java)
    /**
     * The JVM signature uses $ because Widget is nested inside SideWidget.
     */
    override fun getSignature(): String = "clickWidget(Lgr/dorbeno/sfa/main/model/SideWidget\$Widget;)V"
    override fun invoke(p1: SideWidget.Widget) {
        (receiver as IFirstScreenViewModel).clickWidget(p1)
    }
}
