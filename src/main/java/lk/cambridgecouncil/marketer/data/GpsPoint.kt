/*
 * Holds one location fix: a timestamp, latitude, longitude and an optional accuracy.
 */
package lk.cambridgecouncil.marketer.data

data class GpsPoint(
    val ts: Long,
    val lat: Double,
    val lng: Double,
    val acc: Double?,
)
