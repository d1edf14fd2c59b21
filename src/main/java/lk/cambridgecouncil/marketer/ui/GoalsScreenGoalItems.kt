/*
 * Shows the card for one active goal at a given lazy-list index and connects its achieve and
 * archive buttons to a rewrite of the shared goal list.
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

internal class GoalsScreenGoalItems(
    private val actives: List<Goal>,
    private val store: GoalsStore,
    private val visitsThisMonth: MutableIntState,
    private val goals: MutableState<List<Goal>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = actives[index]
        GoalCard(g, visits = visitsThisMonth.intValue,
            onAchieve = remember(store, g) { { val u = goals.value.map { x -> if (x.id == g.id) x.copy(status = GoalStatus.ACHIEVED) else x }; goals.persist(store, u) } },
            onArchive = remember(store, g) { { val u = goals.value.map { x -> if (x.id == g.id) x.copy(status = GoalStatus.ARCHIVED) else x }; goals.persist(store, u) } },
            modifier = Modifier.padding(horizontal = 18.dp))
    }
}
