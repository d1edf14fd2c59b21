/*
 * Shows the centres card on the profile. It reads both states on each recomposition: the centre
 * count is always shown, and the commission block appears only once summary is non-null. The whole
 * card is clickable and opens My centres.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lk.cambridgecouncil.marketer.data.CommissionSummary

/** The centres count and, once loaded, the commission summary; tapping opens My centres. */
@Composable
internal fun ProfileCentres(onMyCentres: () -> Unit, centres: MutableIntState, summary: MutableState<CommissionSummary?>) {
    val s = summary.value
    AppCard(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), onClick = onMyCentres, padding = 0) {
        val n = centres.intValue
        // The singular is chosen only for exactly one: 1 gives "1 centre", while 0 gives "0
        // centres". The row's divider is drawn only when a summary follows it.
        InfoRow(Icons.Filled.Store, "My centres", if (n == 1) "1 centre" else "$n centres", chevron = true, divider = s != null)
        if (s != null) {
            // Only this line adds the "LKR " prefix; the three chips show bare formatted amounts.
            Text("LKR ${s.thisMonthAmount.money()} earned this month", Modifier.padding(start = 16.dp, top = 12.dp),
                color = Klc.text, fontSize = 12.5.sp, fontFamily = Poppins)
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatChip(s.pendingAmount.money(), "awaiting HQ", Modifier.weight(1f))
                StatChip(s.approvedAmount.money(), "approved", Modifier.weight(1f))
                StatChip(s.paidAmount.money(), "paid", Modifier.weight(1f))
            }
        }
    }
}
