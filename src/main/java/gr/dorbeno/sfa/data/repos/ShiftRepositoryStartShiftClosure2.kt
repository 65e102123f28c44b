/*
 * Stores the shift JSON from the shared reference as the current shift in preferences, passing
 * null when the reference is empty.
 */
package gr.dorbeno.sfa.data.repos

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

class ShiftRepositoryStartShiftClosure2(private val repository: ShiftRepository, private val json: AtomicReference<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.prefs.currentShift = json.get()
    }
}
