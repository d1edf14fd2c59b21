package lk.cambridgecouncil.marketer.data

/** A single field visit record. */
data class Visit(
    val id: String,
    val visitDate: String,
    val targetType: String,
    val targetName: String,
    val contactPhone: String?,
    val address: String?,
    val lat: Double?,
    val lng: Double?,
    val notes: String?,
    val status: String,
    val registrationId: String?,
)
