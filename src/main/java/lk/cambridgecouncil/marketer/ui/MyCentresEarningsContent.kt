/*
 * Renders an earnings block: a headline total, then, when a commission summary is present, three
 * amount chips, an optional early-bonus banner and a statement toggle button. All data comes
 * through MutableState holders owned by the caller. The composable reads them on each
 * recomposition and writes only showStatementState. Without a summary, only the headline shows,
 * taken from totalEarned.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lk.cambridgecouncil.marketer.data.CommissionRow
import lk.cambridgecouncil.marketer.data.CommissionSummary

/** Earnings inside the My-centres card: totals, chips, statement toggle. */
@Composable
internal fun EarningsContent(
    totalEarned: Double,
    summaryState: MutableState<CommissionSummary?>,
    statementState: MutableState<List<CommissionRow>>,
    showStatementState: MutableState<Boolean>,
) {
    Column {
        // Read once so the headline and every section below use the same summary value during this
        // composition pass.
        val summary = summaryState.value
        Kicker("Earned so far")
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
            // With a summary the headline is the sum of its three buckets, ignoring totalEarned.
            // For example, paid 1000, approved 500 and pending 250 show LKR 1,750 via money().
            val total = summary?.let { it.paidAmount + it.approvedAmount + it.pendingAmount } ?: totalEarned
            Text("LKR ${total.money()}", color = Klc.orange, fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = Fredoka)
        }
        // Chips, the bonus banner and the toggle all stay hidden while the summary is null, even
        // if statement rows exist.
        if (summary != null) {
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights give each chip a third of the row width.
                StatChip(summary.pendingAmount.money(), "awaiting HQ", Modifier.weight(1f))
                StatChip(summary.approvedAmount.money(), "approved", Modifier.weight(1f))
                StatChip(summary.paidAmount.money(), "paid", Modifier.weight(1f))
            }
            if (summary.earlyBonusActive) {
                Row(
                    Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Klc.successSoft)
                        .padding(11.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("★", color = Klc.success, fontSize = 14.sp)
                    Text(
                        "Early-bonus rate active — LKR ${summary.currentRate.money()} per student right now.",
                        color = Klc.success, fontSize = 12.sp, fontFamily = Poppins, lineHeight = 17.sp,
                    )
                }
            }
            // Statement toggle
            if (statementState.value.isNotEmpty()) {
                // The count appears only while the statement is hidden, for example "See my
                // statement (4)" for four rows. A click inverts the caller's flag; this block does
                // not draw the rows itself.
                OutlineBtn(
                    if (showStatementState.value) "Hide statement" else "See my statement (${statementState.value.size})",
                    { showStatementState.value = !showStatementState.value },
                    Modifier.fillMaxWidth().padding(top = 12.dp), Klc.orangeStrong,
                )
            }
        }
    }
}
