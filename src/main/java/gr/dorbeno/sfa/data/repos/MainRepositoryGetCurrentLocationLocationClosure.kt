/*
 * Suspends until the fused location provider reports the device's last known location, turning its
 * task listeners into a coroutine result. Fine location permission is checked first, and without
 * it the call fails at once. A cancelled or failed task also resumes with an exception carrying a
 * localized message.
 */
package gr.dorbeno.sfa.data.repos

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class MainRepositoryGetCurrentLocationLocationClosure(
    private val repository: MainRepository
) : suspend (CoroutineScope) -> Location? {

    override suspend fun invoke(scope: CoroutineScope): Location? {
        // Exactly one branch or listener resumes cont.
        return suspendCancellableCoroutine { cont ->
            if (ActivityCompat.checkSelfPermission(repository.app as Context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

                cont.resumeWithException(Throwable(repository.getString("Δεν δόθηκε άδεια")))
            } else {
                LocationServices
                    .getFusedLocationProviderClient(repository.app as Context)
                    .lastLocation
                    .addOnSuccessListener { location -> cont.resume(location) }
                    .addOnCanceledListener { cont.resumeWithException(Throwable(repository.getString("Η λειτουργία ακυρώθηκε"))) }
                    .addOnFailureListener { cont.resumeWithException(Throwable(repository.getString("Η λειτουργία απέτυχε"))) }
            }
        }
    }
}
