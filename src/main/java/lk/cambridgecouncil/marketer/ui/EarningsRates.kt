/*
 * Holds fixed commission constants and a default RateCard that passes in those same base, bonus
 * and month values.
 */
package lk.cambridgecouncil.marketer.ui

import lk.cambridgecouncil.marketer.data.RateCard

object EarningsRates {
    const val COMMISSION_BASE: Double = 200.0
    const val COMMISSION_EARLY_BONUS: Double = 50.0
    const val EARLY_BONUS_MONTHS: Int = 6

    val DEFAULT: RateCard = RateCard(0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 15, false, COMMISSION_BASE, COMMISSION_EARLY_BONUS, EARLY_BONUS_MONTHS, 0)
}
