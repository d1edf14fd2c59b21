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

/**
 * Reading these state holders inside invoke ties this item's recomposition to each of their
 * changes.
 */
internal class ProfileScreenCommissionItem(
    private val session: Session,
    private val scope: CoroutineScope,
    private val centresDelegate: MutableIntState,
    private val studentsPerCentreDelegate: MutableIntState,
    private val levelsPerYearDelegate: MutableIntState,
    private val newCentresPerMonthDelegate: MutableIntState,
    private val ratesDelegate: MutableState<RateCard>,
    private val summaryDelegate: MutableState<CommissionSummary?>,
    private val ratesSavingDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The change handlers are remembered so the card gets the same lambda instances on every
        // recomposition; only onSaveRates is rebuilt when session or scope changes.
        CommissionPlannerCard(
            centresTarget = centresDelegate.intValue,
            studentsPerCentre = studentsPerCentreDelegate.intValue,
            levelsPerYear = levelsPerYearDelegate.intValue,
            newCentresPerMonth = newCentresPerMonthDelegate.intValue,
            onCentresTargetChange = remember { { value: Int -> centresDelegate.intValue = value } },
            onStudentsPerCentreChange = remember { { value: Int -> studentsPerCentreDelegate.intValue = value } },
            onLevelsPerYearChange = remember { { value: Int -> levelsPerYearDelegate.intValue = value } },
            onNewCentresPerMonthChange = remember { { value: Int -> newCentresPerMonthDelegate.intValue = value } },
            modifier = Modifier.padding(horizontal = 18.dp),
            rates = ratesDelegate.value,
            currentSummary = summaryDelegate.value,
            onSaveRates = remember(session, scope) {
                { updated: RateCard -> saveRates(session, scope, ratesSavingDelegate, ratesDelegate, updated) }
            },
            ratesSaving = ratesSavingDelegate.value,
        )
    }

    // Saving needs a signed-in session; without a token the request is skipped.
    private fun saveRates(
        session: Session,
        scope: CoroutineScope,
        ratesSavingDelegate: MutableState<Boolean>,
        ratesDelegate: MutableState<RateCard>,
        updated: RateCard,
    ) {
        // Returning here leaves ratesSaving unchanged, so a missing token never shows a saving
        // state.
        val token = session.token ?: return
        // Set before launch so the next recomposition already passes ratesSaving as true; the
        // launched block receives this same state holder.
        ratesSavingDelegate.value = true
        scope.launch(block = saveRatesBlock(token, updated, ratesDelegate, ratesSavingDelegate))
    }
}

// Saves the card; the server's copy replaces the shown one, and on failure the shown card stays.
private fun saveRatesBlock(
    token: String,
    updated: RateCard,
    ratesDelegate: MutableState<RateCard>,
    ratesSavingDelegate: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    runCatching { Api.updateRateCard(token, updated) }.onSuccess { ratesDelegate.value = it }
    ratesSavingDelegate.value = false
}
