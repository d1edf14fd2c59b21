/*
 * Starts the stub backend, points Api.BASE_URL at it, and optionally signs in through the API and
 * stores the session before MainActivity launches, so the first screen uses both. After a fixed
 * settling wait it walks the semantics tree for all text and field contents and writes them to
 * screen.txt. It then copies the window's pixels to screen.png through PixelCopy. Finally it idles
 * the main looper so the copy's callback runs before the scenario closes.
 */
package lk.cambridgecouncil.marketer

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the stub backend, points the app at it, launches MainActivity under Robolectric
 * (signed in first when -Dstart.user and -Dstart.password are given) and writes what the screen
 * shows to target/start/screen.txt and target/start/screen.png. Run it as the README says.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    /**
     * An empty rule is used because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = StubServer()
        // The URL returned by start is set before anything calls Api.
        Api.BASE_URL = server.start()
        val user = System.getProperty("start.user")
        // Sign-in is skipped when the user property is missing or empty; a missing password is
        // sent as an empty string.
        if (!user.isNullOrEmpty()) runBlocking {
            val (token, marketer) = Api.marketerLogin(user, System.getProperty("start.password") ?: "")
            Session(RuntimeEnvironment.getApplication()).save(token, marketer)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Let the first screen load from the stub backend.
            repeat(40) { Thread.sleep(50); compose.waitForIdle() }
            val out = File("target/start").apply { mkdirs() }
            val lines = mutableListOf<String>()
            // Depth-first walk: an editable node adds its text with the "[field]" prefix, then
            // each text entry is added, then the children are visited in order.
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[field] $it" }
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                n.children.forEach(::walk)
            }
            // The unmerged tree lists each child's text separately rather than folded into its
            // parent.
            walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            File(out, "screen.txt").writeText(lines.joinToString("\n") + "\n")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's current size.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The callback is posted to the main looper and ignores the copy's result code, so
                // the PNG is written only once that looper runs.
                PixelCopy.request(activity.window, bitmap, { _ ->
                    File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }, Handler(Looper.getMainLooper()))
            }
            // Runs pending main-looper work, including the PixelCopy callback, so screen.png is
            // written before the scenario closes.
            shadowOf(Looper.getMainLooper()).idle()
            println("Start: the screen shows\n" + lines.joinToString("\n") + "\n(written to ${out.absolutePath})")
        }
        server.stop()
    }
}
