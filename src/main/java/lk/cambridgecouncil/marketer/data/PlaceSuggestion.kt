package lk.cambridgecouncil.marketer.data

/** One suggested candidate place. Read-only. */
data class PlaceSuggestion(
    val stopName: String,
    val category: String,
    val address: String?,
    val lat: Double,
    val lng: Double,
    val placeId: String?,
    val distanceKm: Double,
    val source: String,
    val rationale: String?,
    /** Public site, if known. */
    val website: String? = null,
    /** Phone, if known. */
    val phone: String? = null,
    val existingVisitId: String?,      // null = no existing visit for this place
    /** Nearby point data, if any. */
    val nearPt: NearPt? = null,
    /** Id of the existing centre this suggestion refers to, if any. */
    val existingCentreId: String? = null,
)
