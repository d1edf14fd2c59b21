/*
 * Stores recorded route points and queued offline work in Room. Points are inserted unstamped,
 * then unassignedPoints takes the oldest and assignBatch stamps them with one sequence number.
 * pointsOfBatch, markBatchSynced and pruneSynced then read, flag and delete that batch. Pending
 * check ops, pending finishes and the single active route are separate queues, read back in
 * insertion or queue order.
 */
package lk.cambridgecouncil.marketer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TrackDao {
    @Insert suspend fun insertPoint(p: TrackPointEntity): Long
    /**
     * Oldest unstamped points come first, and limit caps how many go into one batch.
     */
    @Query("SELECT * FROM track_points WHERE routeId = :routeId AND batchSeq IS NULL ORDER BY tsSec ASC LIMIT :limit")
    suspend fun unassignedPoints(routeId: String, limit: Int): List<TrackPointEntity>
    @Query("UPDATE track_points SET batchSeq = :seq WHERE id IN (:ids)")
    suspend fun assignBatch(ids: List<Long>, seq: Int)
    @Query("SELECT * FROM track_points WHERE routeId = :routeId AND batchSeq = :seq ORDER BY tsSec ASC")
    suspend fun pointsOfBatch(routeId: String, seq: Int): List<TrackPointEntity>
    @Query("UPDATE track_points SET synced = 1 WHERE routeId = :routeId AND batchSeq = :seq")
    suspend fun markBatchSynced(routeId: String, seq: Int)
    /**
     * MIN ignores a null batchSeq, so unstamped points don't count, and the result is null when no
     * stamped batch is unsynced; with batch 3 synced and batches 4 and 5 pending, it gives 4.
     */
    @Query("SELECT MIN(batchSeq) FROM track_points WHERE routeId = :routeId AND synced = 0")
    suspend fun minPendingBatchSeq(routeId: String): Int?
    @Query("SELECT COALESCE(MAX(batchSeq), 0) FROM track_points WHERE routeId = :routeId")
    suspend fun maxBatchSeq(routeId: String): Int
    /**
     * Counts stamped and unstamped unsynced points alike.
     */
    @Query("SELECT COUNT(*) FROM track_points WHERE routeId = :routeId AND synced = 0")
    suspend fun unsyncedCount(routeId: String): Int
    /**
     * Only synced rows are deleted, so pending batches survive.
     */
    @Query("DELETE FROM track_points WHERE routeId = :routeId AND synced = 1")
    suspend fun pruneSynced(routeId: String)
    @Query("SELECT DISTINCT routeId FROM track_points WHERE synced = 0")
    suspend fun routesWithUnsynced(): List<String>
    @Query("DELETE FROM track_points WHERE routeId = :routeId")
    suspend fun deletePoints(routeId: String)

    @Insert suspend fun insertCheckOp(e: PendingCheckOpEntity)
    @Query("SELECT * FROM pending_check_ops ORDER BY id ASC")
    suspend fun pendingCheckOps(): List<PendingCheckOpEntity>
    @Query("DELETE FROM pending_check_ops WHERE id = :id")
    suspend fun deleteCheckOp(id: Long)

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertPendingFinish(e: PendingFinishEntity)
    @Query("SELECT * FROM pending_finishes ORDER BY queuedAtMs ASC")
    suspend fun pendingFinishes(): List<PendingFinishEntity>
    @Query("DELETE FROM pending_finishes WHERE routeId = :routeId")
    suspend fun deletePendingFinish(routeId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertActiveRoute(e: ActiveRouteEntity)
    @Query("SELECT * FROM active_routes LIMIT 1")
    suspend fun activeRoute(): ActiveRouteEntity?
    @Query("DELETE FROM active_routes")
    suspend fun clearActiveRoute()
}
