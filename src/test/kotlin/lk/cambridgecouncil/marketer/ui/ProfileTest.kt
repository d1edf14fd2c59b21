/*
 * UI tests of the profile screen: the marketer's details and this month's figures, the commission
 * projection and its sliders, the rate card only one marketer may save, and My centres with its
 * statement. One test calls planCommission directly. Tests sign in as nimal unless they pass
 * kamala, and expected figures come from the stub backend's seed. exact and scrollTo retry inside
 * waitUntil because the list may change as its data loads.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.AppTest
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.CommissionSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTest() {
    /**
     * Signs in, launches the app and opens Profile, returning the token.
     */
    private fun openProfile(user: String = "nimal"): String = signIn(user).also { launchApp(); click("Profile") }

    /** Waits for a node showing exactly [text]. */
    private fun exact(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the profile list until a node matching [m] is composed (retried while the screen loads). */
    private fun scrollTo(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(m) }.isSuccess }

    @Test fun profileShowsHomeThisMonthCentresAndCommission() {
        openProfile()
        waitFor("Nimal Perera")
        waitFor("Home, Peradeniya")
        // route-1 (today, no GPS yet) is always this month; route-2 (-2 days, 7.4 km) only from the 3rd.
        val withRoute2 = LocalDate.now().dayOfMonth >= 3
        exact(if (withRoute2) "7.4 km" else "—")
        exact(if (withRoute2) "2" else "1")
        waitFor("2 centres")
        waitFor("LKR 280 earned this month")
        waitFor("awaiting HQ")
    }

    @Test fun aPlannerSliderChangesTheProjection() {
        openProfile()
        // 2 centres × 17 students × 2 levels / 12 + 1 new centre × 17, at 220 + 60 early bonus.
        waitFor("LKR 6,347 a month")
        scrollTo(hasContentDescription("Centres"))
        // A click at the right edge pushes the slider to its maximum. 50 × 17 × 2 / 12 = 141.67,
        // plus 17, gives 158.67, and × 280 that is 44,426.7, shown as 44,427.
        compose.onNode(hasContentDescription("Centres")).performTouchInput { click(centerRight) }
        waitFor("LKR 44,427 a month")   // 50 centres
    }

    @Test fun theEditingMarketerSavesTheRateCardAndAnotherCannot() {
        val token = signIn()
        val first = launchApp()
        click("Profile")
        scrollTo(hasText("Save rates"))
        // The base rate field shows 220 before editing.
        compose.onNode(hasSetTextAction() and hasText("220")).performTextReplacement("250")
        scrollTo(hasText("Save rates")) // again: a later load may have moved the list
        click("Save rates")
        // Polls the server until the new base rate is stored.
        compose.waitUntil(10_000) { runBlocking { Api.getRateCard(token) }.commissionBase == 250.0 }
        first.close()
        openProfile("kamala")
        scrollTo(hasText("LKR 250 per student,", substring = true))
        // kamala sees the saved 250 but has no Save rates button.
        assertTrue(compose.onAllNodes(hasText("Save rates")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun myCentresListsTheCentresAndOpensTheStatement() {
        signIn()
        val first = launchApp()
        click("Profile")
        click("My centres")
        waitFor("Kandy Lakeside Centre")
        waitFor("Visited 5 days ago")
        waitFor("Galle Fort Centre")
        waitFor("Needs a visit")
        waitFor("LKR 1,400")              // paid + approved + pending
        waitFor("Early-bonus rate active — LKR 280 per student")   // 220 + 60 while nimal's bonus runs
        click("See my statement (5)")
        waitFor("Tharushi Fernando")
        click("Hide statement")
        // Waits until the collapsed statement no longer shows its rows.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tharushi Fernando")).fetchSemanticsNodes().isEmpty() }
        first.close()
        openProfile("kamala")             // joined 14 months ago: no bonus
        click("My centres")
        waitFor("See my statement (1)")
        assertTrue(compose.onAllNodes(hasText("Early-bonus", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun theProjectionAddsTheEarlyBonusOnlyWhileActive() {
        val card = runBlocking { Api.getRateCard(signIn()) }   // base 220, bonus 60
        val active = CommissionSummary(0, 0.0, 0, 0.0, 0, 0.0, 0.0, true, null, 220.0, 60.0)
        // Recurring 10 plus new 10 gives 20 enrolments. At 220 + 60 that is 20 × 280.
        val withBonus = planCommission(6, 10, 2, 1, card, active)
        assertEquals(10.0, withBonus.recurringEnrolments, 1e-9)     // 6 × 10 × 2 / 12
        assertEquals(10.0, withBonus.newEnrolments, 1e-9)
        assertEquals(5600.0, withBonus.monthly, 1e-9)               // 20 × 280
        // The annual figure is 12 × 5,600.
        assertEquals(67200.0, withBonus.annual, 1e-9)
        // Without the bonus, 20 × 220 = 4,400. A null summary gives the same as an inactive bonus.
        assertEquals(4400.0, planCommission(6, 10, 2, 1, card, active.copy(earlyBonusActive = false)).monthly, 1e-9)
        assertEquals(4400.0, planCommission(6, 10, 2, 1, card, null).monthly, 1e-9)
    }
}
