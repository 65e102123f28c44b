/*
 * Adapts a lambda into a LiveData Observer that hands each changed value, nulls included, to it.
 */
package gr.dorbeno.sfa.activities.core

import androidx.lifecycle.Observer

internal class CoreActivitySamAndroidxLifecycleObserverClosure0(private val function: (data: Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        function(t)
    }
}
