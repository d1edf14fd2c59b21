/*
 * Holds pay rates, rec targets and commission settings, with defaults for canEdit (false) and the
 * commission fields.
 */
package lk.cambridgecouncil.marketer.data

data class RateCard(
    val basicSalary: Double, val mealAllowance: Double, val mobileAllowance: Double,
    val travelPerVisit: Double, val commissionPerStudent: Double,
    val recVisited: Int, val recCaptured: Int, val recStudentsPer: Int,
    val canEdit: Boolean = false,
    val commissionBase: Double = 200.0, val commissionEarlyBonus: Double = 50.0,
    val earlyBonusMonths: Int = 6, val clawbackDays: Int = 30,
) {
    /**
     * The deprecated getter sums basic salary, meal and mobile allowances, so 1000 + 200 + 100
     * gives 1300.
     */
    @Deprecated("EX-43: marketers are paid pure commission — no fixed pay.")
    val fixedMonthly: Double
        get() = basicSalary + mealAllowance + mobileAllowance
}
