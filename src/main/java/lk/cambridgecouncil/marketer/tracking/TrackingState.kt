/*
 * One route's recording snapshot: distance, unsynced points, last fix, 401 pause.
 */
package lk.cambridgecouncil.marketer.tracking

data class TrackingState(
    val routeId: String,
    val trackedKm: Double,
    val pendingPoints: Int,
    val lastFixMs: Long?,
    val paused401: Boolean
)
