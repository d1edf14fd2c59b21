/*
 * Groups the home, the travel mode and the vehicle status, any of which may be null.
 */
package lk.cambridgecouncil.marketer.data

data class HomeResult(
    val home: Home?,
    val travelMode: String?,
    val vehicle: VehicleStatus?,
)
