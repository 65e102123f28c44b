package gr.dorbeno.sfa.activities.calendar.viewmodels

import androidx.arch.core.util.Function

/**
 * Adapts a Kotlin lambda to the androidx Function interface, passing the input and result through
 * unchanged, nulls included.
 */
internal class CalendarViewModelSamAndroidxArchCoreUtilFunctionClosure0(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
    override fun apply(p0: Any?): Any? {
        return function(p0)
    }
}
