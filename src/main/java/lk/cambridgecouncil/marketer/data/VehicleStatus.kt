package lk.cambridgecouncil.marketer.data

/** Whether the marketer has an own vehicle, and whether a vehicle record was found. */
data class VehicleStatus(val hasOwnVehicle: Boolean, val found: Boolean)
