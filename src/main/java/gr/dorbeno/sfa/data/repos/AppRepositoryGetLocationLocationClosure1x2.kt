/*
 * Resumes the waiting coroutine with null when the location task fails, dropping the exception
 * instead of rethrowing it.
 */
package gr.dorbeno.sfa.data.repos

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AppRepositoryGetLocationLocationClosure1x2(private val cont: Continuation<Location?>) : OnFailureListener {

    override fun onFailure(exception: Exception) = cont.resume(null)
}
