/*
 * Pulls the next string token from a JsonReader shared through an atomic reference; the scope
 * argument is ignored.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import java.util.concurrent.atomic.AtomicReference

internal class SyncServiceRepositoryImportSyncStreamValueClosure(
    private val reader: AtomicReference<JsonReader?>,
) {
        suspend operator fun invoke(scope: Any?): String {
            // Throws NullPointerException while the reference holds no reader.
            return reader.get()!!.nextString()
        }
    }
