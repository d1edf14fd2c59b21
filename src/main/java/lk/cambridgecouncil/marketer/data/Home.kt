/*
 * Holds a home position as latitude and longitude, with an optional label.
 */
package lk.cambridgecouncil.marketer.data

data class Home(
    val lat: Double,
    val lng: Double,
    val label: String?,
)
