/*
 * Renders the goals widget as one lazy-list item, and tapping it calls onOpenGoals.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Goals widget → opens the Goals screen.
internal class GoalWidgetItem(
    private val onOpenGoals: () -> Unit,
    private val activeGoal: MutableState<Goal?>,
    private val monthVisits: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The goal and visit count are read here at composition, not captured at construction, so
        // a change to either state recomposes the widget with fresh values.
        GoalHomeWidget(
            goal = activeGoal.value,
            monthVisits = monthVisits.intValue,
            onOpen = onOpenGoals,
            modifier = Modifier.padding(horizontal = 18.dp),
        )
    }
}
