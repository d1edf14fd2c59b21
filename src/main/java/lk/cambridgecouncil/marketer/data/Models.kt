package lk.cambridgecouncil.marketer.data

/**
 * Continent, country and ISO fields are always null here; reason is not copied.
 */
fun NearbyEntity.toStop(): PlaceSuggestion =
    PlaceSuggestion(
        title = stopName,
        category = category,
        continentSlug = null,
        countrySlug = null,
        isoA2 = null,
        address = address,
        lat = lat,
        lng = lng,
        distanceKm = distanceKm,
        nearPt = nearPt,
        existingCentreId = existingCentreId,
        source = source,
    )
