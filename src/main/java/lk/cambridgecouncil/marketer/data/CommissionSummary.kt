package lk.cambridgecouncil.marketer.data

/**
 * Marketer commission totals + earning rates.
 */
data class CommissionSummary(
    val pendingCount: Int,
    val pendingAmount: Double,
    val approvedCount: Int,
    val approvedAmount: Double,
    val paidCount: Int,
    val paidAmount: Double,
    val thisMonthAmount: Double,
    val earlyBonusActive: Boolean,
    val earlyBonusEndsAt: String?,
    val commissionBase: Double,
    val commissionEarlyBonus: Double,
) {
    /** The rate currently being paid out (base + early bonus while in force). */
    val currentRate: Double
        get() = commissionBase + if (earlyBonusActive) commissionEarlyBonus else 0.0
}
