/*
 * UI tests of the weekly planner reached from home. They cover the visit list for today and for
 * another day of the same week, and the Start registration buttons on teacher and centre cards.
 * openPlanner signs in, launches the app, opens the Planner and waits for a seeded visit, so each
 * test starts on a loaded screen. Because every card's button has the same text,
 * startRegistrationOf picks one by position. Results are checked on screen or by polling the
 * backend's PT queue.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.AppTest
import lk.cambridgecouncil.marketer.data.Api
import org.junit.Test
import org.robolectric.annotation.Config

// A window wider than 320dp makes a dialog holding a text field never idle under Robolectric
// (robolectric/robolectric#8460); the subjects dialog has one.
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class PlannerTest : AppTest() {
    private fun openPlanner(): String {
        val token = signIn()
        launchApp()
        // Waits for a clickable Planner node and clicks the first one.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Planner") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Planner") and hasClickAction()).onFirst().performClick()
        waitFor("Sunshine English Centre")
        return token
    }

    /** Taps the "Start registration" button of [name]'s card: the first one below the name. */
    private fun startRegistrationOf(name: String) {
        // The name's vertical position in root coordinates.
        val top = waitFor(name).fetchSemanticsNode().positionInRoot.y
        val buttons = compose.onAllNodes(hasText("Start registration") and hasClickAction())
        // Takes the nearest button strictly below the name. For example, with the name at y = 100
        // and buttons at 80, 240 and 500, the pick is 240. With no button below, minBy throws.
        val i = buttons.fetchSemanticsNodes().withIndex().filter { it.value.positionInRoot.y > top }
            .minBy { it.value.positionInRoot.y }.index
        // The index points into the same collection that was measured.
        buttons[i].performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test fun theWeeksVisitsShowOnTheirDays() {
        openPlanner()
        // Today: v-pc-1, v-pt-1 and route-1's three stops.
        waitFor("Dilani Karunaratne"); waitFor("Senkadagala Tuition Hall"); waitFor("· 5 visits")
        // v-pc-2 is tomorrow; on a Sunday tomorrow is next week, so Saturday is picked instead.
        val today = LocalDate.now()
        val other = if (today.dayOfWeek == DayOfWeek.SUNDAY) today.minusDays(1) else today.plusDays(1)
        compose.onNode(hasText("${other.dayOfMonth}") and hasClickAction()).performClick()
        // Today's centre disappearing shows the selected day has changed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sunshine English Centre")).fetchSemanticsNodes().isEmpty() }
        // Mahaweli is expected only when the other day is tomorrow, not the Saturday picked on a
        // Sunday.
        if (other.isAfter(today)) waitFor("Mahaweli Learning Hub")
    }

    @Test fun startingATeachersRegistrationQueuesAPt() {
        val token = openPlanner()
        startRegistrationOf("Dilani Karunaratne")
        // The subjects dialog's single text field.
        compose.onNode(hasSetTextAction()).performTextInput("Mathematics")
        compose.onNode(hasText("Start") and hasClickAction()).performClick()
        // Polls the backend until the queued teacher appears with the typed subject.
        compose.waitUntil(10_000) {
            runBlocking { Api.listPtQueue(token) }.any { it.fullName == "Dilani Karunaratne" && it.subjects == "Mathematics" }
        }
    }

    @Test fun aPcVisitsStartRegistrationOpensTheNewCentreFormPreset() {
        openPlanner()
        startRegistrationOf("Sunshine English Centre")
        waitFor("New partner centre")
        // The new centre form opens already holding the visit's name and phone.
        compose.onNode(hasSetTextAction() and hasText("Sunshine English Centre")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("081 223 9001")).assertExists()
    }
}
