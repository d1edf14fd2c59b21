/*
 * Rebuilds one CommissionPlannerCard call from stored arguments. EarningsRestartLambda keeps every
 * argument of that call, and its invoke hands them, with the composer, to
 * restartCommissionPlannerCard. That function casts the untyped callbacks back to their typed
 * forms, wraps the card in a composable lambda and runs that lambda directly on the given
 * composer.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import lk.cambridgecouncil.marketer.data.CommissionSummary
import lk.cambridgecouncil.marketer.data.RateCard

// Forwards the captured earnings arguments, together with the composer and its flag, to the restart function.
class EarningsRestartLambda(val centresTarget: Int, val studentsPerCentre: Int, val levelsPerYear: Int, val newCentresPerMonth: Int, val onCentresTargetChange: Function1<*, *>, val onStudentsPerCentreChange: Function1<*, *>, val onLevelsPerYearChange: Function1<*, *>, val onNewCentresPerMonthChange: Function1<*, *>, val modifier: Modifier, val rates: RateCard, val currentSummary: CommissionSummary, val onSaveRates: Function1<*, *>, val ratesSaving: Boolean, val changed: Int, val changed1: Int, val defaults: Int) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, flags: Int): Any? {
        // Arguments pass in declaration order; currentSummary is non-null here, though the restart
        // function also accepts null.
        return restartCommissionPlannerCard(centresTarget, studentsPerCentre, levelsPerYear, newCentresPerMonth, onCentresTargetChange, onStudentsPerCentreChange, onLevelsPerYearChange, onNewCentresPerMonthChange, modifier, rates, currentSummary, onSaveRates, ratesSaving, changed, changed1, defaults, composer, flags)
    }
}

// Composes CommissionPlannerCard again with the captured arguments; a composable lambda runs as (Composer, Int) -> Unit.
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartCommissionPlannerCard(
    centresTarget: Int, studentsPerCentre: Int, levelsPerYear: Int, newCentresPerMonth: Int,
    onCentresTargetChange: Function1<*, *>, onStudentsPerCentreChange: Function1<*, *>, onLevelsPerYearChange: Function1<*, *>, onNewCentresPerMonthChange: Function1<*, *>,
    modifier: Modifier, rates: RateCard, currentSummary: CommissionSummary?, onSaveRates: Function1<*, *>, ratesSaving: Boolean,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, flags: Int,
): Any? {
    // The callback casts are unchecked: a stored Function1 with another parameter type fails only
    // when the card calls it, not here.
    val content: @Composable () -> Unit = {
        CommissionPlannerCard(
            centresTarget, studentsPerCentre, levelsPerYear, newCentresPerMonth, onCentresTargetChange as (Int) -> Unit, onStudentsPerCentreChange as (Int) -> Unit,
            onLevelsPerYearChange as (Int) -> Unit, onNewCentresPerMonthChange as (Int) -> Unit, modifier, rates, currentSummary, onSaveRates as (RateCard) -> Unit, ratesSaving,
        )
    }
    // Calling the lambda as a plain (Composer, Int) function runs its body on this composer; the
    // int passed is changed with bit 0 forced on, e.g. 4 becomes 5.
    return (content as (Composer, Int) -> Unit)(composer, changed or 1)
}
