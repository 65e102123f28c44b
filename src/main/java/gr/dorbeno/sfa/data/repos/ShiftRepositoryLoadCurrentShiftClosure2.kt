/*
 * Serializes the shift held in the shared reference to JSON with the shared Moshi instance and
 * stores that string as the current shift in preferences.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.repos.entities.ShiftData
import gr.dorbeno.sfa.utils.moshi
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

class ShiftRepositoryLoadCurrentShiftClosure2(private val repository: ShiftRepository, private val shift: AtomicReference<ShiftData?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        moshi.adapter(ShiftData::class.java).toJson(shift.get()).let {
            repository.prefs.currentShift = it
        }
    }
}
