/*
 * Shows the commission planner card as one lazy list item, reading four planner numbers, the rate
 * card, the current summary and a saving flag from state holders the caller owns, and writing
 * edits straight back into them. Saving rates raises the flag, then launches a coroutine in the
 * supplied scope that sends the card to Api.updateRateCard. The flag is cleared after that call
 * returns or throws, and the shown card is replaced only on success.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.CommissionSummary
import lk.cambridgecouncil.marketer.data.RateCard
import lk.cambridgecouncil.marketer.data.Session

internal class ProfileScreenCommissionItem(
    private val session: Session,
    private val scope: CoroutineScope,
    private val centresState: MutableIntState,
    private val studentsPerCentreState: MutableIntState,
    private val levelsPerYearState: MutableIntState,
    private val newCentresPerMonthState: MutableIntState,
    private val ratesState: MutableState<RateCard>,
    private val summaryState: MutableState<CommissionSummary?>,
    private val ratesSavingState: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on LazyItemScope so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The setter lambdas are remembered without keys, so each recomposition passes the same
        // instance; onSaveRates is rebuilt only when session or scope changes.
        CommissionPlannerCard(
            centresTarget = centresState.intValue,
            studentsPerCentre = studentsPerCentreState.intValue,
            levelsPerYear = levelsPerYearState.intValue,
            newCentresPerMonth = newCentresPerMonthState.intValue,
            onCentresTargetChange = remember { { value: Int -> centresState.intValue = value } },
            onStudentsPerCentreChange = remember { { value: Int -> studentsPerCentreState.intValue = value } },
            onLevelsPerYearChange = remember { { value: Int -> levelsPerYearState.intValue = value } },
            onNewCentresPerMonthChange = remember { { value: Int -> newCentresPerMonthState.intValue = value } },
            modifier = Modifier.padding(horizontal = 18.dp),
            rates = ratesState.value,
            currentSummary = summaryState.value,
            onSaveRates = remember(session, scope) {
                { updated: RateCard -> saveRates(session, scope, ratesSavingState, ratesState, updated) }
            },
            ratesSaving = ratesSavingState.value,
        )
    }

    // Saving needs a signed-in session; without a token the request is skipped.
    private fun saveRates(
        session: Session,
        scope: CoroutineScope,
        ratesSavingState: MutableState<Boolean>,
        ratesState: MutableState<RateCard>,
        updated: RateCard,
    ) {
        // A missing token returns here before the flag is touched, so the card never shows a save
        // in progress that will not finish.
        val token = session.token ?: return
        // Raised before the launch so the card shows saving at once; only the launched block
        // lowers it again.
        ratesSavingState.value = true
        // The block captures this token and card, so later edits do not change what this request
        // sends.
        scope.launch(block = saveRatesBlock(token, updated, ratesState, ratesSavingState))
    }
}

// Saves the card; the server's copy replaces the shown one, and on failure the shown card stays.
private fun saveRatesBlock(
    token: String,
    updated: RateCard,
    ratesState: MutableState<RateCard>,
    ratesSavingState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    runCatching { Api.updateRateCard(token, updated) }.onSuccess { ratesState.value = it }
    ratesSavingState.value = false
}
