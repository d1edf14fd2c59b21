package lk.cambridgecouncil.marketer.data

/** An existing PT with its location and distance in km. */
data class ExistingPt(
    val ptId: String,
    val name: String,
    val town: String?,
    val lat: Double,
    val lng: Double,
    val distanceKm: Double,
)
