package gr.dorbeno.sfa.app

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Lets repositories take their coroutine dispatchers as a parameter instead of fixing them.
 * Callers name the same three dispatchers in several spellings (main/Main/UI/ui, default/Default, IO/io):
 * the aliases read the three real members.
 */
@Suppress("PropertyName")
interface IDispatchers {
    val main: CoroutineDispatcher

    val default: CoroutineDispatcher

    val IO: CoroutineDispatcher

    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("getMainDispatcher")
    val Main: CoroutineDispatcher get() = main
    val UI: CoroutineDispatcher get() = main
    val ui: CoroutineDispatcher get() = main
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("getDefaultDispatcher")
    val Default: CoroutineDispatcher get() = default
    val io: CoroutineDispatcher get() = IO
}
