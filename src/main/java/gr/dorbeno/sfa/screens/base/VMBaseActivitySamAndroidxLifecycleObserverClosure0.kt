/*
 * Adapts a Kotlin function to a LiveData Observer, handing each changed value straight to it.
 */
package gr.dorbeno.sfa.screens.base

import androidx.lifecycle.Observer

internal class VMBaseActivitySamAndroidxLifecycleObserverClosure0<T>(private val function: (dataChange: T) -> Unit) : Observer<T> {
    override fun onChanged(dataChange: T) {
        function(dataChange)
    }
}
