/*
 * A nearby stop with address, coordinates, distance and source; toStop maps it to PlaceSuggestion,
 * dropping reason and leaving placeId null.
 */
package lk.cambridgecouncil.marketer.data

data class NearbyEntity(
    val stopName: String,
    val category: String,
    val address: String?,
    val lat: Double,
    val lng: Double,
    val distanceKm: Double,
    val source: String,
    val existingCentreId: String?,
    val nearPt: NearPt?,
    val reason: String,
)
