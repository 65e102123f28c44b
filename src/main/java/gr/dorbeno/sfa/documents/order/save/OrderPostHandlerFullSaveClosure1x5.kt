/*
 * Builds text stating the wait time held in the shared reference. The value is read at each call,
 * so a null prints as "null".
 */
package gr.dorbeno.sfa.documents.order.save

import java.util.concurrent.atomic.AtomicReference

internal class OrderPostHandlerFullSaveClosure1x5(private val time: AtomicReference<Long?>) : () -> String {
    override fun invoke(): String {
        return "waiting for ${time.get()} milliseconds"
    }
}
