/*
 * Drives the app's Compose screens through route planning: suggesting places for an area, picking
 * stops, planning the trip and saving it. The tests check three things: the stops come back in
 * planned order, an unknown area shows the server's reason, and a place already on an open route
 * is refused with a list of conflicts. The class runs on a StandardTestDispatcher, and each tap
 * waits for the UI to go idle before the next lookup. A separate plain test checks decodePolyline
 * against a fixed encoded string.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.test.StandardTestDispatcher
import lk.cambridgecouncil.marketer.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutePlanTest : AppTest(StandardTestDispatcher()) {
    /**
     * Fires the OnClick semantics action on the node that enabled finds, instead of injecting a
     * touch, then waits for idle so the next lookup sees the result.
     */
    private fun tap(text: String) {
        enabled(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Routes tab → Plan route, then suggests for [area] with the default radius. */
    private fun suggest(area: String) {
        signIn()
        launchApp()
        // More than one clickable node may read "Routes", so all are fetched and onFirst picks
        // one, where onNode would fail on a duplicate.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Routes") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Routes") and hasClickAction()).onFirst().performClick()
        tap("Plan route")
        waitFor("Home, Peradeniya") // the home has loaded: the buttons are enabled again
        compose.onNode(hasText("Area") and hasSetTextAction()).performTextInput(area)
        tap("Suggest")
    }

    @Test fun plansSavesAndOpensTheRouteInPlannedOrder() {
        suggest("Kandy")
        // Picked far-first: from the stored home (Peradeniya) the library comes first.
        tap("Temple Street Books")
        tap("Hill Capital Library")
        tap("Plan trip")
        waitFor("1) Hill Capital Library")
        waitFor("2) Temple Street Books")
        tap("Save route")
        // The save is done when the "Save route" button has gone from the screen, which also means
        // the saved route is being shown.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Save route")).fetchSemanticsNodes().isEmpty() }
        fun top(t: String) = waitFor(t).fetchSemanticsNode().positionInRoot.y
        // A smaller y in root coordinates is higher on screen, so the library must be listed above
        // the bookshop.
        assertTrue(top("Hill Capital Library") < top("Temple Street Books"))
    }

    @Test fun unknownAreaShowsTheServersReason() {
        suggest("Atlantis")
        waitFor("Unknown area \"Atlantis\"")
    }

    @Test fun savingAPlaceHeldByAnOpenRouteShowsTheConflicts() {
        suggest("Kandy")
        // The seed data already has this school as a stop of another marketer's open route, so
        // saving it must be refused with that route named.
        tap("Lakeside Girls' School")
        tap("Plan trip")
        tap("Save route")
        waitFor("Some places are already taken:")
        waitFor("• Lakeside Girls' School — already a stop of Nimal Perera's PLANNED route")
    }
}

class PolylineDecodeTest {
    @Test fun decodesGooglesDocumentedExample() {
        assertEquals(listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453), decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@"))
    }
}
