/*
 * Holds one stop's sequence number, latitude, longitude and kind as a plain value.
 */
package lk.cambridgecouncil.marketer.ui

/**
 * As a data class, two pins with equal fields compare equal.
 */
data class StopPin(val seq: Int, val lat: Double, val lng: Double, val kind: String)
