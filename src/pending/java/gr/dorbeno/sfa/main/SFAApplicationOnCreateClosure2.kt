package gr.dorbeno.sfa.main

import android.location.Location
import java.util.concurrent.Executor
import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

/**
 * Function-reference object for Companion.getLocation, so the companion can be passed where a
 * two-argument function is expected while still reporting its name, owner and JVM signature.
 */
internal class SFAApplicationOnCreateClosure2(companion: SFAApplication.Companion) :
        FunctionReference(2, companion),
        Function2<Executor?, (Location?, Exception?) -> Unit, Unit> {

    override fun invoke(executor: Executor?, callback: (Location?, Exception?) -> Unit) {
        (receiver as SFAApplication.Companion).getLocation(executor, callback)
    }

    override val name: String
        get() = "getLocation"

    override fun getOwner(): KDeclarationContainer {
        return SFAApplication.Companion::class
    }

    override fun getSignature(): String {
        return "getLocation(Ljava/util/concurrent/Executor;Lkotlin/jvm/functions/Function2;)V"
    }
}
