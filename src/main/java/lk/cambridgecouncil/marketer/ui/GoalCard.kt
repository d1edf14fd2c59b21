/*
 * Renders a goal's progress in two layers: GoalCard frames an active goal with its monthly
 * earnings target and action buttons, and GoalProgress draws the bar that the home widget reuses.
 * The card holds no state; achieving and archiving are only reported to the caller.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** An active goal: this month's visits against its target, with achieve and archive. */
@Composable
fun GoalCard(g: Goal, visits: Int, onAchieve: () -> Unit, onArchive: () -> Unit, modifier: Modifier = Modifier) {
    AppCard(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Display(g.name, 17, Modifier.weight(1f))
            SoftPill("Active", Klc.orangeSoft, Klc.orangeStrong)
        }
        // goalMonthly takes the goal's visited and studentsPer fields; visited also serves as the
        // progress target below.
        Text("LKR ${money(goalMonthly(g.visited, g.studentsPer))} target a month",
            color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
        Spacer(Modifier.height(10.dp))
        GoalProgress(visits, g.visited)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlineBtn("Archive", onArchive, Modifier.weight(1f))
            GreenButton("Achieved", onAchieve, Modifier.weight(1f))
        }
    }
}

/** Progress bar and "visited / target" line shared by the goal card and the home widget. */
@Composable
fun GoalProgress(visits: Int, target: Int) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clamped ratio: 12 of 10 visits fills the bar while the text still reads 12/10, and a
        // zero target shows an empty bar instead of dividing.
        KlcProgress(if (target > 0) (visits / target.toFloat()).coerceIn(0f, 1f) else 0f, Klc.orange, Modifier.weight(1f))
        Text("$visits/$target visits", color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins)
    }
}
