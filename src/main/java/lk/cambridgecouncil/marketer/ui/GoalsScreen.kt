package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Session

/**
 * Active and done goals kept on the phone, and the new-goal editor. visited, captured and studentsPer
 * (centres, captured, students per centre) open the editor preset with those values.
 */
@Composable
fun GoalsScreen(session: Session, onBack: () -> Unit, visited: Int?, captured: Int?, studentsPer: Int?) {
    val ctx = LocalContext.current
    val store = remember { GoalsStore(ctx) }
    val goals = remember { mutableStateOf(store.load()) }
    val editing = remember { mutableStateOf(visited != null || captured != null || studentsPer != null) }
    val eName = remember { mutableStateOf(defaultGoalName()) }
    val eVis = remember { mutableIntStateOf(visited ?: 80) }
    val eCap = remember { mutableIntStateOf(captured ?: 50) }
    val eStu = remember { mutableIntStateOf(studentsPer ?: 15) }
    val visitsThisMonth = remember { mutableIntStateOf(0) }

    // Stops visited from the 1st of this month through today, as on home.
    LaunchedEffect(Unit) {
        val t = session.token ?: return@LaunchedEffect
        val today = LocalDate.now()
        runCatching {
            Api.listRoutes(t, today.withDayOfMonth(1).toString(), today.toString()).sumOf { it.visitedCount }
        }.getOrNull()?.let { visitsThisMonth.intValue = it }
    }

    val actives = goals.value.filter { it.status == GoalStatus.ACTIVE }
    val done = goals.value.filter { it.status != GoalStatus.ACTIVE }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { GoalsScreenHeader(onBack, editing, eName, eVis, eCap, eStu)(this) }
        if (editing.value) {
            item { with(GoalsScreenItem(eName, eVis, eCap, eStu, store, editing, goals)) { invoke() } }
        } else {
            items(actives.size, key = ItemKeyAt({ it.id }, actives)) { i ->
                GoalsScreenGoalItems(actives, store, visitsThisMonth, goals)(this, i)
            }
            item(content = GoalsDoneItems(done))
        }
    }
}

/** The editor's starting name, e.g. "April goal". */
fun defaultGoalName(): String =
    LocalDate.now().month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " goal"

/** Monthly commission a goal aims at: centres × students per centre × the base commission per student. */
fun goalMonthly(centres: Int, studentsPer: Int): Double = centres * studentsPer * EarningsRates.COMMISSION_BASE
