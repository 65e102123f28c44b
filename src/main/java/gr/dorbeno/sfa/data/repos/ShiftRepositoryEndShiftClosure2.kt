/*
 * Copies the shift JSON from the shared reference into preferences as the current shift, passing
 * null when the reference is empty.
 */
package gr.dorbeno.sfa.data.repos

import kotlinx.coroutines.CoroutineScope
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

class ShiftRepositoryEndShiftClosure2(private val repository: ShiftRepository, private val json: AtomicReference<String?>, private val startDate: Date?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.prefs.currentShift = json.get()
        // The stored last shift start changes only when a start date was given; null leaves it
        // untouched.
        startDate?.let { repository.prefs.lastShiftStart = it }
    }
}
