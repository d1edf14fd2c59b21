package lk.cambridgecouncil.marketer.data

/** One row of the route list (GET /marketer/routes). */
data class RouteSummary(
    val id: String,
    val routeDate: String,
    val areaName: String,
    val district: String?,
    val status: String,
    val travelMode: String,
    val radiusKm: Double?,
    val plannedKm: Double?,
    val gpsKm: Double?,
    val fareAmount: Double?,
    val stopCount: Int,
    val visitedCount: Int,
)
