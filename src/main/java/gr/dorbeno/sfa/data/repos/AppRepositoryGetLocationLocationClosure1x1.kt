/*
 * Resumes the waiting coroutine with the location from a Play Services task; a null location
 * passes through as null.
 */
package gr.dorbeno.sfa.data.repos

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AppRepositoryGetLocationLocationClosure1x1<TResult>(private val cont: Continuation<Location?>) : OnSuccessListener<Location?> {

    override fun onSuccess(location: Location?) = cont.resume(location)
}
