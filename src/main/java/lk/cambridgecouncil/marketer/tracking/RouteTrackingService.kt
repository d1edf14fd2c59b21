/*
 * Records one route's GPS track from a foreground service. start() launches it, and onStartCommand
 * requests fused location updates. The location callback pushes each fix into a channel that a
 * single IO coroutine drains through record. record stores the fix as a point, advances the active
 * route's distance and last-fix fields using the haversine helper, may flush a batch, and
 * republishes the state. The routeId field blocks any second start, and stop() ends updates and
 * cancels that coroutine.
 */
package lk.cambridgecouncil.marketer.tracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.MainActivity
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.data.db.TrackPointEntity
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in metres between two lat/lng points. */
private fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Mean Earth radius in metres. Example: two points 0.001° of latitude apart on one meridian
    // give dLat ≈ 1.745e-5 rad and a ≈ 7.6e-11, so r·2·asin(√a) ≈ 111.2 m.
    val r = 6_371_000.0
    val rad = Math.PI / 180.0
    val dLat = (lat2 - lat1) * rad
    val dLng = (lng2 - lng1) * rad
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1 * rad) * cos(lat2 * rad) * (sin(dLng / 2) * sin(dLng / 2))
    return r * 2 * asin(sqrt(a))
}

/**
 * Foreground location service for one route: stores each fix as a [TrackPointEntity], keeps the
 * route's [lk.cambridgecouncil.marketer.data.db.ActiveRouteEntity] (km, last fix, batch counter),
 * publishes [TrackingState], and hands batches to [TrackingRepository.flushBatches] once
 * [TrackingRepository.BATCH_TRIGGER_POINTS] points are unsynced (not while paused by a 401).
 */
class RouteTrackingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Fixes are handled one at a time, in order, so each sees the state the one before left.
    private val fixes = Channel<Location>(Channel.UNLIMITED)
    private lateinit var repo: TrackingRepository
    private lateinit var client: FusedLocationProviderClient
    private var routeId: String? = null

    /**
     * Runs on the main looper passed to requestLocationUpdates; trySend on an unlimited channel
     * does not block, so storage work stays on the IO coroutine.
     */
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { fixes.trySend(it) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        repo = TrackingRepository(this)
        client = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a route id there is nothing to record, and the system is told not to restart the
        // service; START_REDELIVER_INTENT below makes a restart bring the same id back.
        val rid = intent?.getStringExtra(EXTRA_ROUTE_ID) ?: return START_NOT_STICKY
        // A second start for the route already being recorded changes nothing.
        if (routeId != null) return START_REDELIVER_INTENT
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(rid), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            client.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS).build(), callback, Looper.getMainLooper(),
            )
        } catch (e: SecurityException) {
            // No location permission: nothing can be recorded.
            stopSelf()
            return START_NOT_STICKY
        }
        routeId = rid
        // Fixes that arrive before setup finishes wait in the channel; the loop never ends on its
        // own, only when onDestroy cancels the scope.
        scope.launch {
            // A fresh start (with the current session) lifts a pause left by a 401.
            repo.beginTracking(rid)
            repo.clearPause(rid)
            repo.publishState(repo.activeRoute(), null)
            for (loc in fixes) record(rid, loc)
        }
        return START_REDELIVER_INTENT
    }

    private suspend fun record(rid: String, loc: Location) {
        // The active route is re-read for every fix, so a fix is dropped once its route is no
        // longer the active one.
        val ar = repo.activeRoute()?.takeIf { it.routeId == rid } ?: return
        val tsSec = loc.time / 1000
        val accM = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null
        val stepM = if (ar.lastLat != null && ar.lastLng != null) haversineM(ar.lastLat, ar.lastLng, loc.latitude, loc.longitude) else 0.0
        // A fix that comes long after the previous one is marked as following a gap.
        val gap = ar.lastTsSec != null && tsSec - ar.lastTsSec > GAP_SEC
        repo.insertPoint(TrackPointEntity(routeId = rid, tsSec = tsSec, lat = loc.latitude, lng = loc.longitude, accM = accM, gapBefore = gap))
        // A 111.2 m step adds 0.1112 km; any non-zero step, however small, refreshes
        // lastMovementMs with the device clock.
        val next = ar.copy(
            trackedKm = ar.trackedKm + stepM / 1000.0,
            lastLat = loc.latitude, lastLng = loc.longitude, lastTsSec = tsSec, lastAccM = accM,
            lastMovementMs = if (stepM > 0) System.currentTimeMillis() else ar.lastMovementMs,
        )
        repo.updateActiveRoute(next)
        // The count includes the point just inserted; with no session token the points stay
        // unsynced and are tried again on the next fix.
        if (!next.paused401 && repo.unsyncedCount(rid) >= TrackingRepository.BATCH_TRIGGER_POINTS) {
            Session(this).token?.let { repo.flushBatches(it, rid) }
        }
        // Re-read so the published state includes this update and whatever the flush changed.
        repo.publishState(repo.activeRoute(), loc.time)
    }

    override fun onDestroy() {
        // Updates stop first so no more fixes are queued; fixes still waiting in the channel when
        // the scope is cancelled are not recorded.
        client.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    /** The ongoing notification; a tap opens the route (MainActivity's openRouteId deep link). */
    private fun notification(rid: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Route tracking", NotificationManager.IMPORTANCE_LOW))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification replace the extras,
        // so a tap opens the route started last.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).putExtra("openRouteId", rid).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Route in progress")
            .setContentText("Recording your route")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val EXTRA_ROUTE_ID = "routeId"
        private const val CHANNEL_ID = "route_tracking"
        private const val NOTIFICATION_ID = 41
        /**
         * Requested interval for high-accuracy fixes; GAP_SEC is the number of seconds between
         * fixes beyond which a point is flagged as following a gap.
         */
        private const val INTERVAL_MS = 5_000L
        private const val GAP_SEC = 120L

        fun start(context: Context, routeId: String) {
            ContextCompat.startForegroundService(context, Intent(context, RouteTrackingService::class.java).putExtra(EXTRA_ROUTE_ID, routeId))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RouteTrackingService::class.java))
        }
    }
}
