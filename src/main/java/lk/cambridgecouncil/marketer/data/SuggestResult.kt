package lk.cambridgecouncil.marketer.data

/** What suggest-places answers: the resolved area, candidate places, PTs and places nearby, and those kept off. */
data class SuggestResult(
    val available: Boolean,
    val reason: String?,
    val mode: String,
    val centerLat: Double?,
    val centerLng: Double?,
    val centerAddress: String?,
    val radiusUsedKm: Double,
    val suggestions: List<PlaceSuggestion>,
    val existingPts: List<ExistingPt>,
    val nearby: List<NearbyEntity>,
    val excluded: List<ExcludedPlace>,
)
