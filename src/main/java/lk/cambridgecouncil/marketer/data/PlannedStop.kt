/*
 * Holds one stop of a planned trip: its place, its position in the visit order and its leg
 * figures.
 */
package lk.cambridgecouncil.marketer.data

/**
 * The leg distance and duration may be null, so readers must handle them missing.
 */
data class PlannedStop(
    val stopName: String,
    val category: String?,
    val address: String?,
    val lat: Double,
    val lng: Double,
    val placeId: String?,
    val source: String?,
    val seq: Int,
    val legKm: Double?,
    val legDurationMin: Int?,
)
