package lk.cambridgecouncil.marketer.tracking

import android.content.Context
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.ApiException
import lk.cambridgecouncil.marketer.data.GpsPoint
import lk.cambridgecouncil.marketer.data.db.ActiveRouteEntity
import lk.cambridgecouncil.marketer.data.db.AppDatabase
import lk.cambridgecouncil.marketer.data.db.PendingCheckOpEntity
import lk.cambridgecouncil.marketer.data.db.PendingFinishEntity
import lk.cambridgecouncil.marketer.data.db.TrackDao
import lk.cambridgecouncil.marketer.data.db.TrackPointEntity

/**
 * Offline-resilient local store for route tracking. All batching / flush / queue
 * policy lives here.
 */
class TrackingRepository(context: Context) {
    /**
     * The application context keeps the database from holding an Activity.
     */
    private val dao: TrackDao = AppDatabase.get(context.applicationContext).trackDao()

    // ---- Route / points ----------------------------------------------------

    suspend fun activeRoute(): ActiveRouteEntity? = dao.activeRoute()

    suspend fun beginTracking(routeId: String): ActiveRouteEntity {
        // The same route resumes with its stored state; any other route gets a fresh entity with
        // both timestamps set to now.
        dao.activeRoute()?.let { if (it.routeId == routeId) return it }
        val now = System.currentTimeMillis()
        val fresh = ActiveRouteEntity(routeId = routeId, startedAtMs = now, lastMovementMs = now)
        dao.upsertActiveRoute(fresh)
        return fresh
    }

    suspend fun updateActiveRoute(e: ActiveRouteEntity) {
        dao.upsertActiveRoute(e)
    }

    suspend fun setAllVisited(routeId: String, allVisited: Boolean) {
        dao.activeRoute()?.let {
            // Skips the write when the flag already matches.
            if (it.routeId == routeId && it.allVisited != allVisited) {
                dao.upsertActiveRoute(it.copy(allVisited = allVisited))
            }
        }
    }

    suspend fun insertPoint(p: TrackPointEntity) = dao.insertPoint(p)

    suspend fun unsyncedCount(routeId: String) = dao.unsyncedCount(routeId)

    /** Push current route state to the shared in-memory flow. */
    suspend fun publishState(ar: ActiveRouteEntity?, lastFixMs: Long?) {
        if (ar == null) { TrackingStateHolder.state.value = null; return }
        val unsynced = dao.unsyncedCount(ar.routeId)
        TrackingStateHolder.state.value = TrackingState(
            routeId = ar.routeId,
            trackedKm = ar.trackedKm,
            pendingPoints = unsynced,
            lastFixMs = lastFixMs,
            paused401 = ar.paused401,
        )
    }

    // ---- Batching / flush --------------------------------------------------

    companion object {
        const val BATCH_TRIGGER_POINTS = 25
        const val BATCH_MAX_POINTS = 50
    }

    /**
     * Try to upload all pending batches for [routeId]. Returns true only if every
     * point for that route is now synced (safe to finish). On 401 pauses tracking.
     */
    suspend fun flushBatches(token: String, routeId: String): Boolean {
        while (true) {
            // Retry any batch that already has a seq assigned.
            val pendingSeq = dao.minPendingBatchSeq(routeId)
            // An assigned but unsynced batch is resent first under its old seq, so a retry carries
            // the same seq and points.
            val batchSeq: Int = if (pendingSeq != null) {
                pendingSeq
            } else {
                // Assign a new batch to unassigned points, if any.
                val unassigned = dao.unassignedPoints(routeId, BATCH_MAX_POINTS)
                // Reached only when no assigned batch is pending, so true means every point of
                // this route is synced.
                if (unassigned.isEmpty()) return true  // nothing left to send → fully synced
                val ar = dao.activeRoute()
                val seq = if (ar != null && ar.routeId == routeId) {
                    // Takes the larger of the stored counter and the highest seq already assigned
                    // plus one, so a seq is never reused even if nextBatchSeq lags or no active
                    // route matches. Example: nextBatchSeq 3, highest assigned 5, so the new batch
                    // gets 6.
                    maxOf(ar.nextBatchSeq, dao.maxBatchSeq(routeId) + 1)
                } else {
                    dao.maxBatchSeq(routeId) + 1
                }
                dao.assignBatch(unassigned.map { it.id }, seq)
                // The counter is advanced only on the matching active route; otherwise the highest
                // assigned seq alone keeps seqs unique.
                ar?.let { if (it.routeId == routeId) dao.upsertActiveRoute(it.copy(nextBatchSeq = seq + 1)) }
                seq
            }

            val pts = dao.pointsOfBatch(routeId, batchSeq)
            // An assigned seq with no points is marked synced so the loop moves on instead of
            // resending it forever.
            if (pts.isEmpty()) { dao.markBatchSynced(routeId, batchSeq); continue }

            try {
                Api.postGps(token, routeId, batchSeq, pts.map { GpsPoint(it.tsSec, it.lat, it.lng, it.accM) })
                dao.markBatchSynced(routeId, batchSeq)
                // continue loop → assign/send the next batch
            } catch (e: ApiException) {
                when {
                    // 401 leaves the batch assigned and sets paused401; clearPause resets it.
                    e.code == 401 -> { dao.activeRoute()?.let { if (it.routeId == routeId) dao.upsertActiveRoute(it.copy(paused401 = true)) }; return false }
                    // Other 4xx responses mark the batch synced, dropping it so one rejected batch
                    // cannot block later ones.
                    e.code in 400..499 -> { dao.markBatchSynced(routeId, batchSeq); /* drop invalid batch */ }
                    else -> return false // 5xx / transient → retry later
                }
            } catch (e: Exception) {
                // The batch keeps its seq and is retried on the next flush.
                return false // network error → retry later
            }
        }
    }

    suspend fun clearPause(routeId: String) {
        dao.activeRoute()?.let { if (it.routeId == routeId && it.paused401) dao.upsertActiveRoute(it.copy(paused401 = false)) }
    }

    // ---- Finish / queues ---------------------------------------------------

    suspend fun queueFinish(routeId: String, fareAmount: Double?, fareNotes: String?, endReason: String) {
        dao.upsertPendingFinish(PendingFinishEntity(routeId, fareAmount, fareNotes, endReason, System.currentTimeMillis()))
    }

    suspend fun endLocalTracking(routeId: String) {
        dao.activeRoute()?.let { if (it.routeId == routeId) dao.clearActiveRoute() }
        TrackingStateHolder.state.value = null
    }

    /** Upload all unsynced GPS batches and queued finish/check ops. */
    suspend fun flushPendingWork(token: String): Boolean {
        var allOk = true

        // GPS batches for any routes that still hold unsynced points.
        val unsynced = mutableSetOf<String>()
        for (rid in dao.routesWithUnsynced()) {
            if (!flushBatches(token, rid)) { allOk = false; unsynced += rid }
        }

        // Queued finishes. A route whose points could not all be sent keeps its finish (and its
        // points) for the next flush, as the finish screen does.
        for (f in dao.pendingFinishes()) {
            if (f.routeId in unsynced) continue
            try {
                Api.finishRoute(token, f.routeId, f.fareAmount, f.fareNotes, f.endReason, false)
                dao.deletePendingFinish(f.routeId)
                // Points are deleted only after the finish is accepted or rejected with a non-401
                // 4xx.
                dao.deletePoints(f.routeId)
            } catch (e: ApiException) {
                // A 401 keeps the finish queued for retry, while any other 4xx drops it and its
                // points.
                if (e.code in 400..499 && e.code != 401) {
                    // Server rejected — drop our finish attempt
                    dao.deletePendingFinish(f.routeId); dao.deletePoints(f.routeId)
                } else allOk = false
            } catch (e: Exception) { allOk = false }
        }

        // Queued checks.
        for (op in dao.pendingCheckOps()) {
            try {
                Api.setChecklistItem(token, op.visitId, op.itemId, op.check, false)
                dao.deleteCheckOp(op.id)
            } catch (e: ApiException) {
                if (e.code in 400..499 && e.code != 401) dao.deleteCheckOp(op.id) else allOk = false
            } catch (e: Exception) { allOk = false }
        }
        return allOk
    }

    suspend fun queueCheckOp(visitId: String, itemId: String, check: Boolean) {
        dao.insertCheckOp(PendingCheckOpEntity(visitId = visitId, itemId = itemId, check = check, createdAtMs = System.currentTimeMillis()))
    }

    suspend fun hasPendingWork(): Boolean =
        dao.routesWithUnsynced().isNotEmpty() || dao.pendingFinishes().isNotEmpty() || dao.pendingCheckOps().isNotEmpty()
}
