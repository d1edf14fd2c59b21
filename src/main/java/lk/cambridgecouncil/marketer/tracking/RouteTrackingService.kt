package lk.cambridgecouncil.marketer.tracking

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in metres between two lat/lng points. */
private fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Mean Earth radius in metres. Distance scales with it, so 0.001° of latitude gives about 111
    // m.
    val r = 6_371_000.0
    val rad = Math.PI / 180.0
    val dLat = (lat2 - lat1) * rad
    val dLng = (lng2 - lng1) * rad
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1 * rad) * cos(lat2 * rad) * (sin(dLng / 2) * sin(dLng / 2))
    return r * 2 * asin(sqrt(a))
}
