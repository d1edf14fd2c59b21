package lk.cambridgecouncil.marketer

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Base of the app's tests: a fresh stub backend per test (seeded from stubs/seed.json) with
 * Api.BASE_URL pointed at it, a way to sign in, and MainActivity launched as the app starts.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startBackend() {
        server = StubServer()
        Api.BASE_URL = server.start()
    }

    @After fun stopBackend() {
        scenario?.close()
        server.stop()
    }

    /** Signs in through the app's own Api and keeps the session, as the login screen does; returns the token. */
    fun signIn(user: String = "nimal", password: String = "${user}123"): String = runBlocking {
        val (token, marketer) = Api.marketerLogin(user, password)
        Session(app).save(token, marketer)
        token
    }

    /** Launches MainActivity (with [intent] when given) as the launcher would. */
    fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java))
            .also { scenario = it }

    /** Waits until a node with [text] (substring) shows, then returns the first one. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).onFirst()
    }

    /** Waits for [text] and clicks the first node showing it. */
    fun click(text: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(hasText(text, substring = true)).onFirst().performClick()
        compose.waitForIdle()
    }
}
