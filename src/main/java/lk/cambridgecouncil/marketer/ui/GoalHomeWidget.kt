/*
 * A tappable summary card: with no goal it only invites the user to set one, otherwise it shows
 * the goal's name and progress; any tap calls onOpen.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Home's goal card: the active goal's progress this month, or an invitation to set one. Opens Goals. */
@Composable
fun GoalHomeWidget(goal: Goal?, monthVisits: Int, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    AppCard(modifier.fillMaxWidth(), onClick = onOpen, padding = 14) {
        Kicker("MONTHLY GOAL")
        if (goal == null) {
            Text("Set a goal for this month", color = Klc.text, fontSize = 14.sp, fontFamily = Poppins)
        } else {
            Display(goal.name, 16)
            Spacer(Modifier.height(8.dp))
            // As in GoalCard, the goal's visited field is the target that monthVisits is measured
            // against.
            GoalProgress(monthVisits, goal.visited)
        }
    }
}
