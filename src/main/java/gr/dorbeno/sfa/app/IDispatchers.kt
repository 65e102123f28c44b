package gr.dorbeno.sfa.app

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Lets repositories take their coroutine dispatchers as a parameter instead of fixing them.
 */
interface IDispatchers {
    val main: CoroutineDispatcher

    val default: CoroutineDispatcher

    @Suppress("PropertyName")
    val IO: CoroutineDispatcher
}
