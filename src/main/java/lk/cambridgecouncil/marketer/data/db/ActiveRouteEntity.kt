package lk.cambridgecouncil.marketer.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One-row table (id defaults to 1) holding the in-flight route's live tracking state. */
@Entity(tableName = "active_routes")
data class ActiveRouteEntity(
    @PrimaryKey val id: Int = 1,
    val routeId: String,
    val startedAtMs: Long,
    val trackedKm: Double = 0.0,
    val nextBatchSeq: Int = 0,
    val lastLat: Double? = null,
    val lastLng: Double? = null,
    val lastTsSec: Long? = null,
    val lastAccM: Double? = null,
    val lastMovementMs: Long,
    val allVisited: Boolean = false,
    val paused401: Boolean = false
)
