package gr.dorbeno.sfa.screens.document.activities

import androidx.lifecycle.Observer

/**
 * A simple observer adapter, used to wrap lambdas
 */
internal class DocumentScreenSamAndroidxLifecycleObserverClosure0<T>(private val function: (T) -> Unit) : Observer<T> {
    /**
     * Any value, including null, is passed through unchanged to the wrapped function.
     */
    override fun onChanged(t: T) {
        function(t)
    }
}
