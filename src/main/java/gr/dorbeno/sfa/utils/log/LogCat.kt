/*
 * Writes debug messages to standard output when testing is on and to Android logcat when debug is
 * on, prefixing each with the app name set by enable. The tagless log writes only when a flag is
 * set and takes its tag from the calling stack frame. The tagged log always reaches doLog, which
 * still writes nothing unless a flag is on. Writes are serialized on the object's monitor.
 */
package gr.dorbeno.sfa.utils.log

import android.content.Context
import android.util.Log

object LogCat {
    private var debug = false
    private var testing = false
    private var appName = "AppLogging"
    private val name: String by lazy { this::class.java.name }
    private var contextProvider: (() -> Context)? = null

    @JvmStatic
    fun enable(debug: Boolean = false, testing: Boolean = false, appName: String) {
        LogCat.appName = appName
        LogCat.debug = debug
        LogCat.testing = testing
    }

    @JvmStatic
    fun setContext(contextProvider: (() -> Context)?) {
        LogCat.contextProvider = contextProvider
    }

    @JvmStatic
    fun log(tag: String, message: () -> String) {
        doLog(tag, message)
    }

    @JvmStatic
    fun log(message: () -> String) {
        if (testing || debug) {
            doLog(getTag(), message)
        }
    }

    private fun doLog(tag: String?, message: () -> String) {
        synchronized(this) {
            // A tag of "Main" becomes ":Main", so the logcat tag reads "AppLogging::Main". A null
            // tag leaves just "AppLogging:".
            val dTag = tag?.prependIndent(":") ?: ""
            if (testing) {
                println("$appName$dTag : ${message()}")
            }
            // The message lambda is invoked once for each enabled output.
            if (debug) {
                val tag = "$appName:$dTag"
                // Splits the message into pieces of at most 3500 characters, each written as its
                // own logcat entry.
                message().chunked(3500).forEach { part ->
                    Log.d(tag, part)
                }
            }
        }
    }

    // Builds "Class:method" from the first stack frame after the last LogCat frame
    private fun getTag(): String? {
        return try {
            val stackTrace = Thread.currentThread().stackTrace
            // Given frames getTag, log, then Caller.run, the last frame belonging to LogCat is
            // log, so the next frame is the caller.
            val lastIndex = stackTrace.indexOfLast { it.className.equals(name, true) }
            if (lastIndex == -1) return null
            val frame = stackTrace.getOrNull(lastIndex + 1) ?: return null
            var className = frame.className.substring(frame.className.lastIndexOf('.') + 1)
            // A lambda frame named Foo$bar$1 yields "Foo:bar", and Foo$bar also yields "Foo:bar".
            // A plain class uses the frame's method name.
            val methodName = if (className.contains('$')) {
                val afterClass = className.substring(className.indexOf('$') + 1)
                className = className.substring(0, className.indexOf('$'))
                if (afterClass.contains('$')) {
                    afterClass.substring(0, afterClass.indexOf('$'))
                } else {
                    afterClass
                }
            } else {
                frame.methodName
            }
            "$className:$methodName"
        } catch (_: Throwable) {
            null
        }
    }
}
