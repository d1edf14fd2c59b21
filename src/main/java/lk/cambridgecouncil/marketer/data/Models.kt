package lk.cambridgecouncil.marketer.data

/**
 * placeId and existingVisitId are always null here; reason is not copied.
 */
fun NearbyEntity.toStop(): PlaceSuggestion =
    PlaceSuggestion(
        stopName = stopName,
        category = category,
        placeId = null,
        rationale = null,
        existingVisitId = null,
        address = address,
        lat = lat,
        lng = lng,
        distanceKm = distanceKm,
        nearPt = nearPt,
        existingCentreId = existingCentreId,
        source = source,
    )
