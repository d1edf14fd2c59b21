/*
 * UI tests of the home screen's day strip and its date range, the Routes tab, and the goals editor
 * and list, all driven through MainActivity against the stub backend. Expected headers, counts and
 * route names come from Api.listRoutes for the same dates, so the checks hold on any weekday.
 * Gestures go to the root node, and cell finds a strip day by its day-of-month text. Goals are
 * checked on screen and through GoalsStore, which the app reads again after an activity restart.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.time.DayOfWeek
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
        // Waits first because the screen may still be loading. hasClickAction keeps a plain label
        // with the same text from being picked.
        compose.waitUntil(10_000) { compose.onAllNodes(m and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m and hasClickAction()).onFirst().apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /**
     * Waits until no node contains text, as a substring.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** The centre of the home strip's cell for [d] (its day number), in the window. */
    private fun cell(d: LocalDate): Offset =
        compose.onAllNodes(hasText(d.dayOfMonth.toString()), true).onFirst().fetchSemanticsNode().boundsInRoot.center

    /**
     * Input goes to the root, so the coordinates are in root space, the same space as cell's
     * boundsInRoot.
     */
    private fun touch(gesture: TouchInjectionScope.() -> Unit) {
        compose.onRoot().performTouchInput(gesture)
        compose.waitForIdle()
    }

    /** Waits for the header's dates and count of the range [from]..[to] and its routes, as the server has them. */
    private fun showsRange(token: String, from: LocalDate, to: LocalDate) {
        // Asks the server for the same range, so the expected count and names follow the seed data
        // whatever today is.
        val routes = runBlocking { Api.listRoutes(token, from.toString(), to.toString()) }
        // The header uses an en dash and the end date's short month. For example, the 3rd to the
        // 9th of March gives "Showing 3–9 Mar" in an English locale.
        waitFor("Showing ${from.dayOfMonth}\u2013${to.dayOfMonth} ${to.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())}")
        // One route gives "1 route"; zero or two give "0 routes" or "2 routes".
        waitFor("${routes.size} route" + if (routes.size == 1) "" else "s")
        routes.forEach { waitFor(it.areaName) }
        if (routes.isEmpty()) waitFor("No routes in this range.")
    }

    @Test fun homeShowsTheRangesRoutesAndCountsAndOpensARoute() {
        val token = signIn()
        launchApp()
        waitFor("3 teachers · 2 centre waiting")
        val today = LocalDate.now()
        val monday = today.with(DayOfWeek.MONDAY)
        // with(MONDAY) moves back to this week's Monday, so the default range is Monday to Sunday.
        showsRange(token, monday, monday.plusDays(6))   // this week
        touch { click(cell(today)) }                    // the nearer end moves to today; a tie moves the start
        // Today sits value − 1 days after Monday and 7 − value days before Sunday. Monday to
        // Wednesday are nearer the start, and Thursday ties at 3 and 3. So value ≤ 4 moves the
        // start to today, and Friday to Sunday move the end.
        if (today.dayOfWeek.value <= 4) showsRange(token, today, monday.plusDays(6)) else showsRange(token, monday, today)
        tap(hasText("Kandy"))
        waitFor("Senkadagala Tuition Hall")
    }

    @Test fun aDragAlongTheStripMovesOneEndOfTheRange() {
        val token = signIn()
        launchApp()
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        showsRange(token, monday, monday.plusDays(6))
        // A 400 ms drag from this Sunday's cell to next Sunday's cell carries the end to day 13.
        touch { swipe(cell(monday.plusDays(6)), cell(monday.plusDays(13)), 400) }   // the end follows the drag
        showsRange(token, monday, monday.plusDays(13))
        // Dragging the start past the end leaves a one-day range on day 13.
        touch { swipe(cell(monday), cell(monday.plusDays(13)), 400) }   // the start stops at the end
        showsRange(token, monday.plusDays(13), monday.plusDays(13))
    }

    @Test fun routesTabListsAndReloads() {
        val token = signIn()
        launchApp()
        tap(hasText("Routes"), scroll = false)
        waitFor("Nugegoda")
        waitFor("Galle")
        // The route is started on the server behind the app's back, so the list shows it only
        // after Reload.
        runBlocking { Api.startRoute(token, "route-1") }
        tap(hasText("Reload"))
        waitFor("Route in progress")
        // No GPS points were sent, hence 0.0 km.
        waitFor("Kandy · 0.0 km traced")
    }

    @Test fun aSavedGoalShowsOnGoalsAndHomeAndSurvivesARestart() {
        signIn()
        val first = launchApp()
        tap(hasText("Set a goal for this month"))
        tap(hasText("New"))
        // The centres slider (the editor's first) holds the new goal's 80 within its range.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        assertEquals(80f, sliders.onFirst().fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current)
        // onNode needs exactly one match, so the editor must show a single text field here.
        compose.onNode(hasSetTextAction()).performTextReplacement("Spring push")
        tap(hasText("Save goal"))
        waitFor("Spring push")
        waitFor("/80 visits")
        // AppTest keeps only the latest scenario to close in stopBackend, so the first one is
        // closed here before relaunching.
        first.close()
        launchApp()                           // a restart: the home widget reads the goal back from the phone
        waitFor("Spring push")
    }

    @Test fun achievingAndArchivingMoveGoalsToTheDoneList() {
        // Two active goals are written to the device before launch, so the app starts with them.
        GoalsStore(app).save(listOf(
            Goal(1, "Goal one", 20, 10, 12, GoalStatus.ACTIVE), Goal(2, "Goal two", 30, 15, 10, GoalStatus.ACTIVE),
        ))
        signIn()
        launchApp()
        tap(hasText("Goal one"))              // the home widget shows the first active goal
        waitFor("Achieved & archived (0)")
        // substring = false keeps the "Achieved & archived (0)" header from matching.
        tap(hasText("Achieved", substring = false))
        waitFor("✓ Achieved")
        // The done list must then hold both goals, with "Active" gone. The store must hold the
        // first goal achieved and the second archived.
        tap(hasText("Archive", substring = false))
        waitFor("Achieved & archived (2)")
        waitFor("Archived")
        gone("Active")
        assertEquals(listOf(GoalStatus.ACHIEVED, GoalStatus.ARCHIVED), GoalsStore(app).load().map { it.status })
    }
}
