/*
 * Pairs a name with a distance in kilometres, as held in nearPt fields.
 */
package lk.cambridgecouncil.marketer.data

data class NearPt(val name: String, val distanceKm: Double)
