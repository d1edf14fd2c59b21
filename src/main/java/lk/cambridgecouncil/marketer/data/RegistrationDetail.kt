/*
 * Holds one registration's full detail, with its teachers and an ict value that may be null.
 */
package lk.cambridgecouncil.marketer.data

data class RegistrationDetail(
    val id: String, val status: String, val matchState: String,
    val pc: PcProspect, val teachers: List<Teacher>, val ict: IctOrder?,
    val hasAgreement: Boolean,
)
