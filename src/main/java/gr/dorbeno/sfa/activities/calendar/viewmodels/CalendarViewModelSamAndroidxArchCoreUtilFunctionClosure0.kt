/*
 * Adapts a Kotlin lambda into an androidx.arch.core Function, forwarding each apply call and its
 * result unchanged.
 */
package gr.dorbeno.sfa.activities.calendar.viewmodels

import androidx.arch.core.util.Function

internal class CalendarViewModelSamAndroidxArchCoreUtilFunctionClosure0<I, O>(private val function: (I) -> O) : Function<I, O> {
    override fun apply(input: I): O {
        return function(input)
    }
}
