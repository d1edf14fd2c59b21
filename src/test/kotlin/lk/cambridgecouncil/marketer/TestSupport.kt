package lk.cambridgecouncil.marketer

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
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
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
abstract class AppTest(effectContext: CoroutineContext = EmptyCoroutineContext) {
    /** Without a TestDispatcher in [effectContext], coroutines of the composition resume in place (unconfined). */
    @get:Rule val compose = createEmptyComposeRule(effectContext)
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
    fun waitFor(text: String, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeoutMs) {
                compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" did not show; the screen shows: " + screenText(), e)
        }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).onFirst()
    }

    /** The texts on the screen, in tree order. */
    fun screenText(): String = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")

    /** Waits for [text] and returns the first node showing it once it is enabled (a busy screen disables its buttons). */
    fun enabled(text: String): SemanticsNodeInteraction {
        waitFor(text)
        val node = compose.onAllNodes(hasText(text, substring = true)).onFirst()
        compose.waitUntil(15_000) { SemanticsProperties.Disabled !in node.fetchSemanticsNode().config }
        return node
    }

    /** Waits for [text] and clicks the first node showing it. */
    fun click(text: String) {
        enabled(text).performClick()
        compose.waitForIdle()
    }
}
