package gr.dorbeno.sfa.screens.base

import androidx.lifecycle.Observer

/**
 * Adapts a Kotlin function to a LiveData Observer, forwarding each emitted value, null included,
 * unchanged.
 */
internal class VMBaseActivitySamAndroidxLifecycleObserverClosure0(private val function: (dataChange: Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(dataChange: Any?) {
        function(dataChange)
    }
}
