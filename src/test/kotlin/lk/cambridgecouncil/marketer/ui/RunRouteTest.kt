/*
 * Runs stored route-1 end to end under Robolectric: starting and finishing it, GPS distance
 * tracking, checking in at stops near and far, and a checklist tick made offline that the sync
 * worker sends later. Each test first wipes the local database and the shared tracking state. It
 * then signs in, grants location and opens the route from the Routes tab. GPS fixes go in through
 * the shadow LocationManager. Results are read back from the server with Api calls that use the
 * sign-in token kept by openRoute.
 */
package lk.cambridgecouncil.marketer.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.AppTest
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.db.AppDatabase
import lk.cambridgecouncil.marketer.tracking.RouteTrackingService
import lk.cambridgecouncil.marketer.tracking.TrackSyncWorker
import lk.cambridgecouncil.marketer.tracking.TrackingStateHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RunRouteTest : AppTest() {
    /**
     * Set by openRoute; route() and the direct Api calls need openRoute to have run first.
     */
    private lateinit var token: String
    /**
     * Epoch milliseconds, raised by 10 000 in fix so each fix carries a later time than the one
     * before.
     */
    private var fixTime = 1_700_000_000_000L

    @Before fun freshTracker() {
        // Room's clearAllTables refuses to run on the main thread, hence the IO dispatcher.
        runBlocking(Dispatchers.IO) { AppDatabase.get(app).clearAllTables() }
        // The holder is process-wide and outlives a test; clearing it stops the routeId and km
        // waits from seeing the previous test's route.
        TrackingStateHolder.state.value = null
    }

    /** Signs in with location granted and opens route-1 (Kandy) from the Routes tab (started first when asked). */
    private fun openRoute(started: Boolean) {
        token = signIn()
        // Starting through the Api before launch makes the screen open on a route that is already
        // in progress.
        if (started) runBlocking { Api.startRoute(token, "route-1") }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        launchApp()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Routes") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Routes") and hasClickAction()).onFirst().performClick()
        click("Kandy")
        waitFor("Senkadagala Tuition Hall")
    }

    /** A fresh GPS fix, 10 s after the one before. */
    private fun fix(lat: Double, lng: Double) {
        fixTime += 10_000
        // Moves Robolectric's clock on by the same 10 s, so the elapsedRealtimeNanos read below
        // also grows by 10 s per fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = fixTime; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the listener callbacks that simulateLocation queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun route() = runBlocking { Api.routeDetail(token, "route-1") }

    @Test fun startTracksTheKmAndFinishCompletesTheRoute() {
        openRoute(started = false)
        click("Start route")
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records the started service; it is built from that intent and given
        // onStartCommand by hand.
        Robolectric.buildService(RouteTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        compose.waitUntil(10_000) { TrackingStateHolder.state.value?.routeId == "route-1" }
        // 50 fixes northwards from home, 0.0005° (~56 m) apart: each 25th hands a batch to the server,
        // which adds the leg joining the two batches as the phone does.
        repeat(50) { fix(7.2690 + it * 0.0005, 80.5960) }
        // 49 gaps of 0.0005° of latitude, at about 111 km per degree, make about 2.7 km, which
        // clears 2.5. pendingPoints 0 means every batch has reached the server.
        compose.waitUntil(20_000) { TrackingStateHolder.state.value.let { it != null && it.trackedKm > 2.5 && it.pendingPoints == 0 } }
        val km = TrackingStateHolder.state.value!!.trackedKm
        // The screen shows one decimal, e.g. 2.72 km appears as "2.7 km".
        waitFor("%.1f km".format(km))
        // The server's total matches the phone's only if it also counts the leg that joins one
        // batch to the next.
        assertEquals(km, route().gpsKm!!, 0.01)

        click("Finish route")
        compose.onNode(hasText("Fare (LKR)") and hasSetTextAction()).performTextInput("450")
        click("End route")
        compose.waitUntil(10_000) { route().status == "COMPLETED" }
        assertEquals(450.0, route().fareAmount!!, 0.0)
    }

    @Test fun arrivingAtAStopAndCheckingTheRequiredItemsMakesTheVisitVisited() {
        openRoute(started = true)
        click("Senkadagala Tuition Hall")
        // The same coordinates the offline test arrives with for rv-1, so this arrival falls
        // within the server's radius.
        fix(7.2955, 80.6320)
        click("Arrived")
        waitFor("GPS confirmed")
        // Each reply replaces the whole list, so the next item is tapped once the last one's reply is in, as a person would.
        listOf("Met the owner or principal", "Explained the programme", "Took contact details").forEach { label ->
            click(label)
            compose.waitUntil(10_000) {
                runBlocking { Api.getChecklist(token, "rv-1") }.items.first { it.label == label }.checkedAt != null &&
                    Api.client.dispatcher.runningCallsCount() == 0
            }
            Thread.sleep(300)
        }
        waitFor("Visit complete")
        assertEquals("VISITED", route().stops.first { it.visitId == "rv-1" }.visitStatus)
    }

    @Test fun aFarFixAsksAndRecordAnywayRecordsItUnverified() {
        openRoute(started = true)
        click("Lakeside Girls' School")
        // The tracking test's starting point, far from this school, so the server first answers
        // that the marketer is away.
        fix(7.2690, 80.5960)
        click("Arrived")
        waitFor("You appear to be away")
        click("Record anyway")
        waitFor("Recorded (unverified")
        assertEquals(false, route().stops.first { it.visitId == "rv-2" }.arrivalVerified)
    }

    @Test fun aCheckMadeOfflineIsQueuedAndTheSyncWorkerSendsIt() {
        openRoute(started = true)
        // Arriving through the Api opens the checklist without a GPS fix in the UI.
        runBlocking { Api.arrive(token, "rv-1", 7.2955, 80.6320, 5.0, false) }
        click("Senkadagala Tuition Hall")
        waitFor("Met the owner or principal")
        // With the server down the tap fails, and the app keeps the change on the phone.
        server.stop()
        click("Met the owner or principal")
        waitFor("Offline — changes saved on this phone")
        server.start()
        // The worker's doWork is called directly instead of being scheduled through WorkManager.
        val result = runBlocking { TestListenableWorkerBuilder<TrackSyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertNotNull(runBlocking { Api.getChecklist(token, "rv-1") }.items.first { it.id == "ck-1" }.checkedAt)
    }
}
