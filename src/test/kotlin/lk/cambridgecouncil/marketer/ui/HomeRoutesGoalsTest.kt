package lk.cambridgecouncil.marketer.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.AppTest
import lk.cambridgecouncil.marketer.data.Api
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeRoutesGoalsTest : AppTest() {
    /** Clicks the first clickable node matching [m], scrolled into view unless [scroll] is false. */
    private fun tap(m: SemanticsMatcher, scroll: Boolean = true) {
        compose.waitUntil(10_000) { compose.onAllNodes(m and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m and hasClickAction()).onFirst().apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** The home strip's cell for [d]. */
    private fun day(d: LocalDate) =
        hasText(d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())) and hasText(d.dayOfMonth.toString())

    @Test fun homeShowsTheRangesRoutesAndCountsAndOpensARoute() {
        signIn()
        launchApp()
        waitFor("3 teachers · 2 centre waiting")
        val today = LocalDate.now()
        tap(day(today))                       // the span is today alone: route-1 (Kandy)
        waitFor("1 routes")
        waitFor("Kandy")
        tap(day(today.plusDays(3)))           // today .. +3 adds route-3 (Galle)
        waitFor("2 routes")
        waitFor("Galle")
        tap(hasText("Kandy"))
        waitFor("Senkadagala Tuition Hall")
    }

    @Test fun routesTabListsAndReloads() {
        val token = signIn()
        launchApp()
        tap(hasText("Routes"), scroll = false)
        waitFor("Nugegoda")
        waitFor("Galle")
        runBlocking { Api.startRoute(token, "route-1") }
        tap(hasText("Reload"))
        waitFor("Route in progress")
        waitFor("Kandy · 0.0 km traced")
    }

    @Test fun aSavedGoalShowsOnGoalsAndHomeAndSurvivesARestart() {
        signIn()
        val first = launchApp()
        tap(hasText("Set a goal for this month"))
        tap(hasText("New"))
        compose.onNode(hasSetTextAction()).performTextReplacement("Spring push")
        tap(hasText("Save goal"))
        waitFor("Spring push")
        waitFor("/80 visits")
        first.close()
        launchApp()                           // a restart: the home widget reads the goal back from the phone
        waitFor("Spring push")
    }

    @Test fun achievingAndArchivingMoveGoalsToTheDoneList() {
        GoalsStore(app).save(listOf(
            Goal(1, "Goal one", 20, 10, 12, GoalStatus.ACTIVE), Goal(2, "Goal two", 30, 15, 10, GoalStatus.ACTIVE),
        ))
        signIn()
        launchApp()
        tap(hasText("Goal one"))              // the home widget shows the first active goal
        waitFor("Achieved & archived (0)")
        tap(hasText("Achieved", substring = false))
        waitFor("✓ Achieved")
        tap(hasText("Archive", substring = false))
        waitFor("Achieved & archived (2)")
        waitFor("Archived")
        gone("Active")
        assertEquals(listOf(GoalStatus.ACHIEVED, GoalStatus.ARCHIVED), GoalsStore(app).load().map { it.status })
    }
}
