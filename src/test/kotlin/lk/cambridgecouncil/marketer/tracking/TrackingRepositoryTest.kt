/*
 * Tests the GPS tracking repository against the stub backend: points go into the local database,
 * then flushBatches or flushPendingWork runs while the backend is stopped, restarted or behind a
 * proxy. The tests then check batch sequence numbers, unsynced counts and the server's view of
 * routes and checklists. Each test signs in, starts route-1 on the server and begins tracking it
 * before inserting points. gpsFailing swaps Api.BASE_URL for its proxy and puts it back in a
 * finally block, so a failing block still restores it.
 */
package lk.cambridgecouncil.marketer.tracking

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.AppTest
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.db.AppDatabase
import lk.cambridgecouncil.marketer.data.db.TrackPointEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class TrackingRepositoryTest : AppTest() {
    private val repo by lazy { TrackingRepository(app) }
    private val dao by lazy { AppDatabase.get(app).trackDao() }

    @Before fun freshTracker() {
        // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO. Clearing
        // makes every unsynced count start at zero.
        runBlocking(Dispatchers.IO) { AppDatabase.get(app).clearAllTables() }
    }

    /**
     * Inserts n points with consecutive timestamps and latitudes, counted from index from. For
     * example, from = 3 and n = 2 give tsSec 1003 and 1004 at lat 7.293 and 7.294. Passing the
     * next index keeps the timestamps distinct from earlier points.
     */
    private suspend fun points(routeId: String, n: Int, from: Int = 0) = repeat(n) {
        repo.insertPoint(TrackPointEntity(routeId = routeId, tsSec = 1_000L + from + it, lat = 7.29 + (from + it) * 0.001, lng = 80.63, accM = 5.0))
    }

    /** Runs [block] against a proxy in front of the stub backend that answers every GPS batch with a 503. */
    private suspend fun <T> gpsFailing(block: suspend () -> T): T {
        // Kept so the proxy can forward to the stub backend and the finally block can restore it.
        val target = Api.BASE_URL
        // Port 0 lets the system choose a free port, which is read back from proxy.address.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        proxy.createContext("/") { ex ->
            val (code, out) = if (ex.requestURI.path.endsWith("/gps")) 503 to "{\"message\":\"Server error\"}".toByteArray() else {
                val c = URL(target.substringBefore("/api/v1") + ex.requestURI).openConnection() as HttpURLConnection
                val body = ex.requestBody.readBytes()
                c.requestMethod = ex.requestMethod
                // Only the Authorization header is copied. A body is always resent as JSON.
                ex.requestHeaders.getFirst("Authorization")?.let { c.setRequestProperty("Authorization", it) }
                if (body.isNotEmpty()) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body) } }
                // errorStream is set for error responses, so the backend's 4xx or 5xx code and
                // body pass through instead of inputStream throwing.
                c.responseCode to (c.errorStream ?: c.inputStream).readBytes()
            }
            // The exact length is sent before the body is written.
            ex.sendResponseHeaders(code, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        proxy.start()
        Api.BASE_URL = "http://127.0.0.1:${proxy.address.port}/api/v1"
        try { return block() } finally { proxy.stop(0); Api.BASE_URL = target }
    }

    /**
     * One route goes through three cases in turn: offline then recovered, rejected by the server,
     * and refused for a bad token. The state left by each case feeds the next.
     */
    @Test fun flushBatchesRetriesUnderTheSameSeqDropsA4xxBatchAndPausesOn401() = runBlocking {
        val token = signIn()
        Api.startRoute(token, "route-1")
        repo.beginTracking("route-1")
        points("route-1", 3)
        // Offline: the batch is stamped but stays unsynced, and goes again under the same seq with
        // the same points, while later points get the next seq.
        server.stop()
        // While the backend is down the flush reports failure.
        assertFalse(repo.flushBatches(token, "route-1"))
        // A pending seq exists, so the three points were stamped into a batch even though sending
        // failed.
        val seq = dao.minPendingBatchSeq("route-1")!!
        // These two points arrive after the first batch was stamped, so they must land in seq + 1
        // and not join the retried batch.
        points("route-1", 2, from = 3)
        server.start()
        assertTrue(repo.flushBatches(token, "route-1"))
        assertEquals(3, dao.pointsOfBatch("route-1", seq).size)
        assertEquals(2, dao.pointsOfBatch("route-1", seq + 1).size)
        assertEquals(0, dao.unsyncedCount("route-1"))

        // Another marketer's route answers 404: each rejected batch (50 + 10 points) is dropped.
        points("route-4", 60)
        // Rejected batches count as done: the flush reports success and nothing stays unsynced.
        assertTrue(repo.flushBatches(token, "route-4"))
        assertEquals(0, dao.unsyncedCount("route-4"))

        // A 401 keeps the batch and pauses the route until clearPause.
        points("route-1", 1, from = 5)
        // A bad token fails the flush, sets paused401 on the active route and leaves the single
        // new point unsynced.
        assertFalse(repo.flushBatches("not-a-token", "route-1"))
        assertTrue(repo.activeRoute()!!.paused401)
        assertEquals(1, dao.unsyncedCount("route-1"))
    }

    @Test fun flushPendingWorkSendsTheQueuedFinishAndChecksOnceOnline() = runBlocking {
        val token = signIn()
        Api.startRoute(token, "route-1")
        repo.beginTracking("route-1")
        points("route-1", 3)
        repo.queueFinish("route-1", 300.0, "tuk-tuk", "MANUAL")
        repo.queueCheckOp("rv-1", "ck-1", true)
        repo.queueCheckOp("rv-1", "ck-9", true)   // unknown item: 404, dropped
        server.stop()
        // Offline, nothing goes and the finish and check ops stay queued.
        assertFalse(repo.flushPendingWork(token))
        assertTrue(repo.hasPendingWork())
        server.start()
        // A server error on the route's GPS batch keeps its finish queued, and its points, though
        // the finish alone would be taken.
        assertFalse(gpsFailing { repo.flushPendingWork(token) })
        // The route is still IN_PROGRESS on the server, so the finish was held back behind the
        // failed batch.
        assertEquals("IN_PROGRESS", Api.routeDetail(token, "route-1").status)
        assertEquals(3, dao.unsyncedCount("route-1"))
        // Against the backend directly, everything goes through. The three points span 0.002° of
        // latitude, about 0.22 km, hence gpsKm > 0.2. The ck-9 404 does not leave work pending.
        assertTrue(repo.flushPendingWork(token))
        assertFalse(repo.hasPendingWork())
        val route = Api.routeDetail(token, "route-1")
        assertEquals("COMPLETED", route.status)
        assertTrue(route.gpsKm!! > 0.2)
        assertEquals(300.0, route.fareAmount!!, 0.0)
        assertNotNull(Api.getChecklist(token, "rv-1").items.first { it.id == "ck-1" }.checkedAt)
    }
}
