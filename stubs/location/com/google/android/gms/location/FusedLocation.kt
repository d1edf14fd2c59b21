// Stands in for Google Play services location (play-services-location), which is missing under
// Robolectric: only the members the app calls, answered from Android's LocationManager (GPS_PROVIDER),
// which a Robolectric run can feed with ShadowLocationManager. Compiled with the main sources in
// place of that artifact.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        fun build() = LocationRequest(priority, intervalMillis)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>)

/** Every priority is answered by the GPS provider; the cancellation token is not followed. */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient(private val context: Context) {
    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        LocationManagerCompat.getCurrentLocation(
            lm, LocationManager.GPS_PROVIDER, null as CancellationSignal?, ContextCompat.getMainExecutor(context),
        ) { result.trySetResult(it) }
        return result.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { lm.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
