/*
 * Wraps SFAApplication.Companion.getLocation as a two-argument function object that passes the
 * executor and callback straight through, and reports the wrapped method's name, owning class and
 * JVM signature.
 */
package gr.dorbeno.sfa.main

import android.location.Location
import gr.dorbeno.sfa.app.SFAApplication
import java.util.concurrent.Executor
import kotlin.reflect.KDeclarationContainer

internal class SFAApplicationOnCreateClosure2(private val receiver: SFAApplication.Companion) :
        Function2<Executor?, (Location?, Exception?) -> Unit, Unit> {

    override fun invoke(executor: Executor?, callback: (Location?, Exception?) -> Unit) {
        receiver.getLocation(executor, callback)
    }

    val name: String
        get() = "getLocation"

    fun getOwner(): KDeclarationContainer {
        return SFAApplication.Companion::class
    }

    fun getSignature(): String {
        // JVM descriptor: takes an Executor and a Function2, returns void.
        return "getLocation(Ljava/util/concurrent/Executor;Lkotlin/jvm/functions/Function2;)V"
    }
}
