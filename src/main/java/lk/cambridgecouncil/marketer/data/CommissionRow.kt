/*
 * Holds one commission entry: its amount, status and early-bonus flag, plus nullable centre,
 * student, level and accrual details.
 */
package lk.cambridgecouncil.marketer.data

data class CommissionRow(
    val id: String,
    val centreName: String?,
    val studentName: String?,
    val studentCode: String?,
    val levelCode: String?,
    val amount: Double,
    val earlyBonusApplied: Boolean,
    val status: String,
    val accruedAt: String?,
)
