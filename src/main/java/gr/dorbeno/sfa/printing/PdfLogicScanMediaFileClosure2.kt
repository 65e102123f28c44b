/*
 * Sends the given intent as a broadcast from the context, so what it triggers depends entirely on
 * how the caller built the intent.
 */
package gr.dorbeno.sfa.printing

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope

internal class PdfLogicScanMediaFileClosure2(private val context: Context,private val mediaScanIntent: Intent) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) = context.sendBroadcast(mediaScanIntent)
}
