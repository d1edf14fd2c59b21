/*
 * Holds one route as an immutable value: area, status, travel mode, optional plan, GPS and fare
 * figures, and its stops.
 */
package lk.cambridgecouncil.marketer.data

/**
 * Only requiresAuthorization and rejectionReason have defaults, so callers may omit just those
 * two.
 */
data class RouteDetail(
    val id: String,
    val routeDate: String,
    val areaName: String,
    val status: String,
    val requiresAuthorization: Boolean = false,
    val rejectionReason: String? = null,
    val travelMode: String,
    val centerLat: Double?,
    val centerLng: Double?,
    val radiusKm: Double?,
    val plannedKm: Double?,
    val plannedDurationMin: Int?,
    val gpsKm: Double?,
    val fareAmount: Double?,
    val fareNotes: String?,
    val polyline: String?,
    val endReason: String?,
    val stops: List<RouteStop>,
)
