/*
 * Draws one queued PT entry as a column. The top row holds the full name beside a WAITING pill, an
 * optional subtitle follows, and a full-width button passes its click straight to onPlanRoute.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lk.cambridgecouncil.marketer.data.QueuedPt

@Composable
fun PtQueueRowContent(pt: QueuedPt, onPlanRoute: () -> Unit) {
    // Null subjects or mobile numbers are dropped before joining, so both present gives "Maths ·
    // 0700" and only one gives that value alone, with no stray separator.
    val subtitle = listOfNotNull(pt.subjects, pt.mobileNo).joinToString(" · ")
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the name take the row's remaining width, so the pill sits at the
            // right end.
            Display(pt.fullName, size = 15, modifier = Modifier.weight(1f))
            SolidPill("WAITING", Klc.warning)
        }
        // The subtitle is also skipped when the joined text is blank, for example when subjects is
        // an empty string and there is no mobile number.
        if (subtitle.isNotBlank()) Text(subtitle, color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins, modifier = Modifier.padding(top = 5.dp))
        Spacer(Modifier.height(11.dp))
        DeepButton(
            text = "Find a centre",
            onClick = onPlanRoute,
            modifier = Modifier.fillMaxWidth(),
            height = 44,
        )
    }
}
