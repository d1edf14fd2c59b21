/*
 * Summarises one registration for a listing; town and created centre id may be null.
 */
package lk.cambridgecouncil.marketer.data

data class Registration(
    val id: String, val status: String, val matchState: String,
    val centreName: String, val town: String?, val ptCount: Int,
    val hasAgreement: Boolean, val createdCentreId: String?,
)
