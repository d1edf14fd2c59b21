package lk.cambridgecouncil.marketer.ui

import lk.cambridgecouncil.marketer.data.RateCard

object EarningsRates {
    public final const val COMMISSION_BASE: Double = 200.0
    public final const val COMMISSION_EARLY_BONUS: Double = 50.0
    public final const val EARLY_BONUS_MONTHS: Int = 6

    /**
     * Repeats 200.0, 50.0 and 6 from the constants above, so keep them matching.
     */
    public final val DEFAULT: RateCard = RateCard(0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 15, false, 200.0, 50.0, 6, 0)
}
