/*
 * Returns the throwable's printed stack trace, including causes, as a String, doing the printing
 * on the Default dispatcher.
 */
package gr.dorbeno.sfa.utils

import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns StacktraceAsString
 */
suspend fun Throwable.stackTraceString(): String =
    withContext(Dispatchers.Default) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        this@stackTraceString.printStackTrace(pw)
        sw.toString()
    }
