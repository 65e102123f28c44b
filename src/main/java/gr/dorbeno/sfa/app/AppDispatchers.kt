/*
 * Binds the default, IO and main dispatcher slots of IDispatchers to the standard
 * kotlinx.coroutines Dispatchers, through one shared object instance.
 */
package gr.dorbeno.sfa.app

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/** Provides the Dispatcher implementations to be used */
object AppDispatchers : IDispatchers {

    override val default: CoroutineDispatcher = Dispatchers.Default
    override val IO: CoroutineDispatcher = Dispatchers.IO
    override val main: MainCoroutineDispatcher = Dispatchers.Main

}
