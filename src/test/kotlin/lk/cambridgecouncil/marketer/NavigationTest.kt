/*
 * Drives the app through its semantics tree with the AppTest helpers: LoginTest signs in through
 * the login form, and NavigationTest covers sign-out, a rejected stored token and the openRouteId
 * extra. Each test checks login state through a new Session on the application context, not
 * through screen text alone.
 */
package lk.cambridgecouncil.marketer

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.test.StandardTestDispatcher
import lk.cambridgecouncil.marketer.data.Marketer
import lk.cambridgecouncil.marketer.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/**
 * Sign in from the start. A standard test dispatcher resumes the login's coroutine on the main
 * thread, as the app's main dispatcher does, so its navigation may pop the login entry.
 */
class LoginTest : AppTest(StandardTestDispatcher()) {
    /**
     * The first editable node is taken as the user name and the second as the password, so this
     * depends on the field order on the login screen.
     */
    private fun typeCredentials(user: String, password: String) {
        waitFor("Marketer account")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(user)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        // The first node that has both the text and a click action is used, which passes over any
        // "Sign in" text that is not a button.
        compose.onAllNodes(hasText("Sign in") and hasClickAction()).onFirst().performClick()
    }

    @Test fun signInReachesHomeAndKeepsTheSession() {
        launchApp()
        typeCredentials("nimal", "nimal123")
        // The marketer's display name appearing marks arrival on the home screen.
        waitFor("Nimal Perera")
        assertTrue(Session(app).isLoggedIn())
    }

    @Test fun wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        launchApp()
        typeCredentials("nimal", "wrong")
        waitFor("Wrong username or password")
        // Waiting for the login heading afterwards confirms the error did not navigate away.
        waitFor("Marketer account")
        assertFalse(Session(app).isLoggedIn())
    }
}

/** Sign out, the bottom tabs, the deep link and the return to login on a 401. */
class NavigationTest : AppTest() {
    @Test fun signOutFromProfileLeavesNothingBehindLogin() {
        // The session is stored before launch, so the app opens signed in.
        signIn()
        val scenario = launchApp()
        click("Profile")
        // Retries the scroll for up to 15 seconds until Sign out can be reached in the scrollable
        // profile.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sign out")) }.isSuccess }
        click("Sign out")
        waitFor("Marketer account")
        assertFalse(Session(app).isLoggedIn())
        var finishing = false
        // A back press that finishes the activity shows that no earlier entry remains below the
        // login screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test fun a401FromAScreensCallReturnsToLogin() {
        // The app starts with a stored session whose token the backend turns down; the test
        // expects the session to be cleared and a toast shown.
        Session(app).save("expired-token", Marketer(null, "nimal", "Nimal Perera"))
        launchApp()
        waitFor("Marketer account")
        assertFalse(Session(app).isLoggedIn())
        assertEquals("Session expired — please sign in again", ShadowToast.getTextOfLatestToast())
    }

    @Test fun openRouteIdExtraOpensThatRoute() {
        signIn()
        // The extra names the route; the test waits for that route's stop name to appear.
        launchApp(Intent(app, MainActivity::class.java).putExtra("openRouteId", "route-1"))
        waitFor("Senkadagala Tuition Hall")
    }
}
