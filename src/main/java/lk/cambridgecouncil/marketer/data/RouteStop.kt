/*
 * Holds one route stop as an immutable value: place, position, leg, visit, arrival and checklist
 * details.
 */
package lk.cambridgecouncil.marketer.data

/**
 * Only id, seq, stopName and both checklist counts are non-null; all other fields may be null.
 */
data class RouteStop(
    val id: String,
    val seq: Int,
    val visitId: String?,
    val stopName: String,
    val category: String?,
    val address: String?,
    val lat: Double?,
    val lng: Double?,
    val legKm: Double?,
    val legDurationMin: Int?,
    val visitStatus: String?,
    val contactPhone: String?,
    val registrationId: String?,
    val arrivedAt: String?,
    val arrivalVerified: Boolean?,
    val arrivalDistanceM: Double?,
    val checklistTotal: Int,
    val checklistDone: Int,
)
