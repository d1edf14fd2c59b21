/*
 * Wraps the earnings section in a padded card and passes the total and three state holders on to
 * EarningsContent. The MutableState objects themselves are passed, not their current values. Reads
 * and writes inside EarningsContent therefore share state with whoever created these holders.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lk.cambridgecouncil.marketer.data.CommissionRow
import lk.cambridgecouncil.marketer.data.CommissionSummary

/**
 * summaryState may hold null, so EarningsContent must handle a missing summary.
 */
internal class MyCentresStatementItem(
    private val totalEarned: Double,
    private val summaryState: MutableState<CommissionSummary?>,
    private val statementState: MutableState<List<CommissionRow>>,
    private val showStatementState: MutableState<Boolean>,
) {

    @Composable
    fun LazyItemScope.Content() {
        AppCard(modifier = Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
            EarningsContent(
                totalEarned = totalEarned,
                summaryState = summaryState,
                statementState = statementState,
                showStatementState = showStatementState,
            )
        }
    }
}
