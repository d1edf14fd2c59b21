package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import lk.cambridgecouncil.marketer.data.CommissionSummary
import lk.cambridgecouncil.marketer.data.RateCard

// Forwards the captured earnings arguments, together with the composer and its flag, to the restart function.
class EarningsRestartLambda(val firstValue: Int, val secondValue: Int, val thirdValue: Int, val fourthValue: Int, val onFirstValue: Function1<*, *>, val onSecondValue: Function1<*, *>, val onThirdValue: Function1<*, *>, val onFourthValue: Function1<*, *>, val modifier: Modifier, val rateCard: RateCard, val summary: CommissionSummary, val action: Function1<*, *>, val flag: Boolean, val changed: Int, val changed1: Int, val defaults: Int) : Function2<Composer, Int, Any?> {
    /**
     * Only composer and flags come from the caller. Every other argument, including the changed,
     * changed1 and defaults masks, is forwarded as captured at construction.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return restartEarningsComposable(firstValue, secondValue, thirdValue, fourthValue, onFirstValue, onSecondValue, onThirdValue, onFourthValue, modifier, rateCard, summary, action, flag, changed, changed1, defaults, composer, flags)
    }
}
