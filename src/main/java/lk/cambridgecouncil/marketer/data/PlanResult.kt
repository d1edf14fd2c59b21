package lk.cambridgecouncil.marketer.data

/** The whole planned trip. */
data class PlanResult(
    val orderedStops: List<PlannedStop>,
    val plannedKm: Double?,
    val plannedDurationMin: Int?,
    val polyline: String?,       // encoded route shape — decode to draw it
    /** The mode the trip was planned in. */
    val travelMode: String? = null,
    /** The start point of the trip. */
    val start: Home? = null,
    /** Distance of the leg from the start point to the first stop. */
    val homeLegKm: Double? = null,
    /** Vehicle snapshot, if any. */
    val vehicle: VehicleStatus? = null,
)
