/*
 * Reads the next boolean token from the JsonReader held in a shared atomic reference, ignoring
 * scope.
 */
package gr.dorbeno.sfa.data.repos

import android.util.JsonReader
import java.util.concurrent.atomic.AtomicReference

internal class SyncServiceRepositoryImportSyncStreamValueClosure3(
    private val reader: AtomicReference<JsonReader?>,
) {
        suspend operator fun invoke(scope: Any?): Boolean {
            // JsonReader throws IllegalStateException when the next token is not a boolean.
            return reader.get()!!.nextBoolean()
        }
    }
