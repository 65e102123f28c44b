/*
 * Returns whatever string the shared reference holds at call time; a null value makes the cast
 * throw.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

import java.util.concurrent.atomic.AtomicReference

internal class POSViewModelDoSendCancelMessageClosure4(private val data: AtomicReference<String?>) : Function0<String> {
    override fun invoke(): String = data.get() as String
}
