package lk.cambridgecouncil.marketer.data

/** A place kept off the plan, with the reason why. */
data class ExcludedPlace(
    val stopName: String,
    val address: String?,
    val reason: String,
)
