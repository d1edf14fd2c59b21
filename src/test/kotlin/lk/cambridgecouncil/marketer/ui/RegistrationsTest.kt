/*
 * UI tests of the registrations flow reached from the home card. They cover creating a draft, the
 * detail screen's teacher, ICT payment, agreement upload and submit actions, card checkout in a
 * WebView, and the PT queue. tap scrolls when it can and then settles; settle moves the main
 * looper's clock so dialog windows get laid out; type sets a field by its index through the
 * SetText action. Backend state is checked through Api with the token kept from signing in.
 * Robolectric shadows deliver the photo picker result and drive the checkout WebView.
 */
package lk.cambridgecouncil.marketer.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasClickAction
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lk.cambridgecouncil.marketer.AppTest
import lk.cambridgecouncil.marketer.MainActivity
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.PcProspect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegistrationsTest : AppTest() {
    private lateinit var token: String
    /**
     * Holds the launched scenario for onActivity calls. AppTest's own field is private.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun tap(text: String, exact: Boolean = false) {
        // Without exact, text matches as a substring.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = !exact)).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(hasText(text, substring = !exact)).onFirst()
        runCatching { node.performScrollTo() } // nodes outside a scrolling list (dialogs, floating buttons) need none
        node.performClick()
        settle()
    }

    /** A dialog window is laid out on a Choreographer frame, which needs the main looper's clock to move. */
    private fun settle() {
        // Five steps of 100 ms give the main looper 500 ms of time.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        compose.waitForIdle()
    }

    /** Sets the text of the [index]th text field on screen (dialogs included) through its semantics action. */
    private fun type(index: Int, text: String) {
        // The unmerged tree includes fields inside dialogs. index counts them in tree order.
        compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true)[index]
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
        settle()
    }

    /** Signs in, then Home → the registrations card (scrolled to) → the list. */
    private fun openRegistrations() {
        token = signIn()
        scenario = launchApp()
        // Any scrollable list may hold the card.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        compose.waitUntil(10_000) { lists.fetchSemanticsNodes().isNotEmpty() }
        // The first list that can scroll to the card wins. A list that doesn't hold it throws,
        // which runCatching turns into a miss.
        lists.fetchSemanticsNodes().indices.first { runCatching { lists[it].performScrollToNode(hasText("centre waiting", substring = true)) }.isSuccess }
        tap("centre waiting")
        waitFor("Sunrise Learning Centre")
    }

    /**
     * Reads the registration back from the backend, not the screen.
     */
    private fun detail(id: String) = runBlocking { Api.registrationDetail(token, id) }

    @Test fun newDraftNeedsANameThenShowsInTheList() {
        openRegistrations()
        tap("New PC")
        val create = compose.onNode(hasText("Create draft") and hasClickAction())
        // Create draft starts disabled, and a name of only spaces keeps it so.
        create.assertIsNotEnabled()
        type(0, "   ")
        create.assertIsNotEnabled()
        type(0, "Hillside Tutors")
        tap("Create draft")
        waitFor("Hillside Tutors")
    }

    @Test fun detailAddsMatchesSetsIctPaysByTapUploadsAndSubmits() {
        openRegistrations()
        tap("Sunrise Learning Centre")
        waitFor("Asanka Rathnayake")

        tap("Add PT")
        // Indices 0 to 2 are the Add PT dialog's fields in order.
        type(0, "Kasun Perera"); type(1, "0770000000"); type(2, "History")
        // exact keeps "Add PT" and "Add" apart.
        tap("Add", exact = true)
        waitFor("Teacher added")
        tap("Match queued PT")
        tap("Chamari Wijesinghe")
        waitFor("Teacher matched")
        // The server lists the seeded teacher first, then the added one, then the matched one.
        assertEquals(listOf("Asanka Rathnayake", "Kasun Perera", "Chamari Wijesinghe"), detail("reg-1").teachers.map { it.fullName })
        waitFor("Kasun Perera"); waitFor("Chamari Wijesinghe")

        tap("Set ICT amount")
        type(0, "15000")
        tap("Save", exact = true)
        waitFor("LKR 15,000")
        // The real terminal isn't integrated: its error shows and nothing is recorded.
        tap("Tap to Phone", exact = true)
        waitFor("not yet integrated")
        assertEquals("UNPAID", detail("reg-1").ict!!.paymentStatus)
        tap("Tap to Phone (simulated)", exact = true)
        // Gets 15 s for the simulated payment to be recorded and shown.
        waitFor("COMBANK_TAP · SIMTAP-", 15_000)
        assertEquals("PAID", detail("reg-1").ict!!.paymentStatus)

        // A four-byte temp file serves as the chosen photo.
        val photo = File.createTempFile("agreement", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        tap("Upload agreement photo")
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            // Answers the intent the app started for a result with the file's Uri, as a picker
            // would.
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        waitFor("Agreement on file")
        assertTrue(detail("reg-1").hasAgreement)

        tap("Submit to HQ")
        waitFor("SUBMITTED")
        assertEquals("SUBMITTED", detail("reg-1").status)
    }

    @Test fun cardCheckoutRecordsThePayment() {
        token = signIn()
        val id = runBlocking {
            // The registration and its ICT amount of 9000 exist on the server before the list
            // loads.
            Api.createRegistration(token, PcProspect("Checkout Centre")).also { Api.upsertIct(token, it, 9000.0) }
        }
        openRegistrations()
        tap("Checkout Centre")
        tap("Pay by card")
        lateinit var web: WebView
        // Searches the activity's view tree until a WebView appears.
        compose.waitUntil(10_000) {
            var found: WebView? = null
            scenario.onActivity { a -> found = findWebView(a.window.decorView) }
            // Stores a found WebView in web and ends the wait only then.
            found?.also { web = it } != null
        }
        // The order id is taken from the URL the WebView last loaded.
        val orderId = Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("orderId")!!
        // The test plays the checkout page: the Pay link's return URL is loaded, then the page-finished callback.
        val back = "${Api.BASE_URL}/mpgs/return?orderId=$orderId&result=SUCCESS"
        // Fetching the return URL tells the stub backend the payment succeeded. The page-finished
        // callback then lets the app react.
        URL(back).readText()
        scenario.onActivity { shadowOf(web).webViewClient.onPageFinished(web, back) }
        waitFor("MPGS · $orderId")
        assertEquals("PAID", detail(id).ict!!.paymentStatus)
    }

    @Test fun queueingATeacherAddsARow() {
        openRegistrations()
        tap("PT queue")
        waitFor("Ishara Gunasekara")
        tap("Queue teacher")
        type(0, "Nadeesha Silva"); type(2, "Tamil")
        // Stopping the backend makes the first Add fail.
        server.stop()
        tap("Add", exact = true)
        waitFor("Failed to connect")          // the dialog stays open over the error
        server.start()
        tap("Add", exact = true)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Cancel")).fetchSemanticsNodes().isEmpty() } // the dialog's field shows the name too
        waitFor("Nadeesha Silva")
        // The new teacher is last in the server's queue.
        assertEquals("Nadeesha Silva", runBlocking { Api.listPtQueue(token) }.last().fullName)
        assertFalse(screenText().contains("Failed to connect"))   // the reload that followed clears it
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found or null.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}
