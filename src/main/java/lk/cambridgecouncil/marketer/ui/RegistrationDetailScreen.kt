/*
 * Shows one registration and runs its actions. loadDetail fetches it on entry and after most
 * actions, filling shared loading, detail and error states that are also passed to the helpers so
 * they can reload. Each action runs in the screen's coroutine scope and reports through actionMsg
 * on success or regError on failure. While an MPGS checkout session is set, the hosted payment
 * page replaces the whole screen. The add-PT, ICT-amount and PT-matching dialogs are drawn over
 * the screen from flags set by its buttons.
 */
package lk.cambridgecouncil.marketer.ui

import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.MpgsSession
import lk.cambridgecouncil.marketer.data.QueuedPt
import lk.cambridgecouncil.marketer.data.RegistrationDetail
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.payment.CombankTapProvider
import lk.cambridgecouncil.marketer.payment.PaymentProvider
import lk.cambridgecouncil.marketer.payment.PaymentResult
import lk.cambridgecouncil.marketer.payment.StubTapProvider

/** Reloads the registration in [scope]; a failure shows its message, and loading is cleared either way. */
internal fun loadDetail(
    token: String,
    activeRegId: String,
    regScope: CoroutineScope,
    regLoading: MutableState<Boolean>,
    regDetail: MutableState<RegistrationDetail?>,
    regError: MutableState<String?>,
) {
    // Loading is set before launch, so the progress bar shows on the very next frame.
    regLoading.value = true
    regScope.launch {
        try {
            // The error is cleared only on success. A failed reload keeps the previous detail on
            // screen with the new message above it.
            regDetail.value = Api.registrationDetail(token, activeRegId); regError.value = null
        } catch (e: Exception) {
            regError.value = e.message
        } finally { regLoading.value = false }
    }
}

/** A registration: its centre and teachers, the ICT order and its payment, the agreement photo, submit to HQ. */
@Composable
fun RegistrationDetailScreen(session: Session, id: String, onBack: () -> Unit) {
    val regScope = rememberCoroutineScope()
    val context = LocalContext.current
    val regLoading = remember { mutableStateOf(false) }
    val regDetail = remember { mutableStateOf<RegistrationDetail?>(null) }
    val regError = remember { mutableStateOf<String?>(null) }
    val actionMsg = remember { mutableStateOf<String?>(null) }
    val showAddPt = remember { mutableStateOf(false) }
    val showIct = remember { mutableStateOf(false) }
    val showPtMatching = remember { mutableStateOf(false) }
    val ptQueue = remember { mutableStateOf<List<QueuedPt>?>(null) }
    val mpgsCheckout = remember { mutableStateOf<MpgsSession?>(null) }
    val paying = remember { mutableStateOf<String?>(null) }
    // Remembered once for the life of the screen. Each provider gets its own button, in this
    // order.
    val providers = remember { listOf<PaymentProvider>(StubTapProvider(), CombankTapProvider()) }
    // The token is read once per composition. If it is null, nothing loads and the cards stay
    // hidden.
    val token = session.token
    // reload does nothing without a token, so every caller can use it without checking.
    val reload = { if (token != null) loadDetail(token, id, regScope, regLoading, regDetail, regError) }

    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    // The signed agreement photo: picked (or taken through the chooser) and sent as base64.
    val pickAgreement = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && token != null) regScope.launch {
            try {
                // The whole file is read into memory on the IO dispatcher. A null stream throws
                // and ends in the catch like any other failure.
                val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
                // The name is built from the registration id. NO_WRAP keeps the base64 text free
                // of line breaks.
                Api.uploadAgreement(token, id, "agreement-$id.jpg", Base64.encodeToString(bytes, Base64.NO_WRAP))
                // The upload message is set first; the reload that follows clears regError if it
                // succeeds.
                actionMsg.value = "Agreement uploaded"; reload()
            } catch (e: Exception) { regError.value = e.message }
        }
    }

    val checkout = mpgsCheckout.value
    // While a checkout session is set, only the payment page is composed. The early return also
    // skips the cards and dialogs below.
    if (checkout != null) {
        // onPaid closes the page before recording the payment, so the registration screen comes
        // back while the record call runs.
        MpgsCheckout(checkout, onClose = { mpgsCheckout.value = null }, onPaid = {
            mpgsCheckout.value = null
            if (token != null) regScope.launch {
                regError.value = null
                // regError is cleared before recordPaid, so the check after it reflects only this
                // call. The order id from the checkout session is stored as the payment reference.
                recordPaid(token, id, "MPGS", checkout.orderId, actionMsg, regError); if (regError.value == null) reload()
            }
        })
        return
    }

    // d stays null during the first load and after a failed one. Only the header, progress bar and
    // message lines show then.
    val d = regDetail.value
    val cardMod = Modifier.padding(horizontal = 18.dp)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)) {
        SubHeader(d?.pc?.centreName ?: "Registration", eyebrow = "Registration", onBack = onBack)
        if (regLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 18.dp), color = Klc.orange, trackColor = Klc.track)
        regError.value?.let { Text(it, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins, modifier = Modifier.padding(horizontal = 18.dp)) }
        actionMsg.value?.let { Text(it, color = Klc.success, fontSize = 12.5.sp, fontFamily = Poppins, modifier = Modifier.padding(horizontal = 18.dp)) }
        if (d != null && token != null) {
            AppCard(cardMod) {
                Row { Kicker("Centre", Modifier.weight(1f)); StatusPill(d.status) }
                Display(d.pc.centreName, 18)
                // Absent fields are dropped, and each present one gets its own line.
                listOfNotNull(d.pc.localName, d.pc.town, d.pc.address, d.pc.publicPhone, d.pc.publicEmail).forEach {
                    Text(it, color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
                }
            }
            AppCard(cardMod) {
                Kicker("Teachers · ${d.matchState}")
                if (d.teachers.isEmpty()) Text("No teachers yet", color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
                d.teachers.forEach { t ->
                    Text(t.fullName, color = Klc.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
                    // Subjects and mobile are joined with " · ". When both are null the result is
                    // empty and no line is drawn.
                    val sub = listOfNotNull(t.subjects, t.mobileNo).joinToString(" · ")
                    if (sub.isNotEmpty()) Text(sub, color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins)
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlineBtn("Add PT", { showAddPt.value = true }, Modifier.weight(1f))
                    // The queue load runs in the screen scope and is handed the queue and dialog
                    // states to fill.
                    OutlineBtn("Match queued PT", { regScope.launch { loadPtQueue(token, ptQueue, showPtMatching, regError) } }, Modifier.weight(1f))
                }
            }
            AppCard(cardMod) {
                Kicker("ICT order")
                val ict = d.ict
                if (ict == null) Text("No ICT order yet", color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
                else {
                    Row { Display("LKR ${money(ict.amount)}", 18, Modifier.weight(1f)); StatusPill(ict.paymentStatus) }
                    // The provider and reference line shows only once a payment reference exists.
                    if (ict.paymentRef != null) Text("${ict.paymentProvider} · ${ict.paymentRef}", color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins)
                }
                OutlineBtn("Set ICT amount", { showIct.value = true }, Modifier.fillMaxWidth().padding(top = 10.dp))
                // The payment buttons show only while the status is not exactly "PAID".
                if (ict != null && ict.paymentStatus != "PAID") {
                    DeepButton("Pay by card", { regScope.launch { createMpgsSession(token, id, mpgsCheckout, regError) } }, Modifier.fillMaxWidth().padding(top = 8.dp))
                    // Both tap providers share one code; the display name tells them apart.
                    providers.forEach { p ->
                        OutlineBtn(if (paying.value == p.displayName) "Waiting for tap…" else p.displayName, {
                            // paying is shared by all providers, so taps on any tap button are
                            // ignored while one collection is running.
                            if (paying.value == null) regScope.launch {
                                paying.value = p.displayName; regError.value = null
                                // The registration's centre name goes into the payment description
                                // passed to the provider.
                                collectTap(p, token, id, ict.amount, d.pc.centreName, actionMsg, regError)
                                // A reload clears the error line, so it follows only a payment that went through.
                                paying.value = null; if (regError.value == null) reload()
                            }
                        }, Modifier.fillMaxWidth().padding(top = 8.dp))
                    }
                }
            }
            AppCard(cardMod) {
                Kicker("Signed agreement")
                Text(if (d.hasAgreement) "Agreement on file" else "No agreement yet", color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
                // The picker is filtered to images; the chosen file is handled by pickAgreement
                // above.
                OutlineBtn("Upload agreement photo", { pickAgreement.launch("image/*") }, Modifier.fillMaxWidth().padding(top = 10.dp))
            }
            // The load states go to submitToHq so that it can reload the registration itself.
            DeepButton("Submit to HQ", { regScope.launch { submitToHq(token, id, actionMsg, regScope, regLoading, regDetail, regError) } },
                Modifier.fillMaxWidth().padding(horizontal = 18.dp))
        }
    }

    // Mobile and subjects are trimmed, and null becomes an empty string before the request.
    if (showAddPt.value && token != null) QueueTeacherDialog(onDismiss = { showAddPt.value = false }, title = "Add PT") { name, mobile, subjects ->
        regScope.launch { addPt(token, id, name, mobile?.trim().orEmpty(), subjects?.trim().orEmpty(), showAddPt, actionMsg, regScope, regLoading, regDetail, regError) }
    }
    // The dialog opens with the current ICT amount, if there is one.
    if (showIct.value && token != null) IctDialog(regDetail.value?.ict?.amount, onDismiss = { showIct.value = false }) { amount ->
        regScope.launch { upsertIct(token, id, amount, showIct, regScope, regLoading, regDetail, regError) }
    }
    if (showPtMatching.value && token != null) AlertDialog(
        onDismissRequest = { showPtMatching.value = false },
        title = { Text("Match a queued PT", fontFamily = Poppins, fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The placeholder shows both when the queue was never loaded and when it came back
                // empty.
                if (ptQueue.value.isNullOrEmpty()) item { Text("No teachers in the queue", fontFamily = Poppins) }
                items(ptQueue.value.orEmpty(), key = { it.id }) { q ->
                    Column(Modifier.fillMaxWidth().clickable {
                        // Tapping a queued teacher matches them to this registration. The helper
                        // gets reload and the dialog flag so it can refresh and close.
                        regScope.launch { matchTeacher(token, id, q.id, showPtMatching, actionMsg, regError, reload) }
                    }.padding(vertical = 6.dp)) {
                        Text(q.fullName, color = Klc.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
                        Text(listOfNotNull(q.subjects, q.mobileNo).joinToString(" · "), color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton({ showPtMatching.value = false }) { Text("Cancel") } },
        containerColor = Klc.card,
    )
}

/** Collects the ICT amount with a tap provider and records a success; a provider that throws shows its message. */
private suspend fun collectTap(
    p: PaymentProvider, token: String, id: String, amount: Double, centreName: String,
    actionMsg: MutableState<String?>, regError: MutableState<String?>,
) {
    try {
        // toLong drops the fraction, so 1500.75 is sent as 1500.
        when (val r = p.collect(amount.toLong(), "ICT order · $centreName")) {
            is PaymentResult.Success -> recordPaid(token, id, r.provider, r.reference, actionMsg, regError)
            is PaymentResult.Failed -> regError.value = r.reason
            // Cancelled is a single object, so it is matched by equality rather than with "is".
            PaymentResult.Cancelled -> actionMsg.value = "Payment cancelled"
        }
    } catch (e: NotImplementedError) { regError.value = e.message }
}

/**
 * Success sets the message. On failure only regError changes, so callers check it to decide
 * whether to reload.
 */
private suspend fun recordPaid(token: String, id: String, provider: String, ref: String, actionMsg: MutableState<String?>, regError: MutableState<String?>) {
    try {
        Api.recordPayment(token, id, provider, ref); actionMsg.value = "Payment recorded"
    } catch (e: Exception) { regError.value = e.message }
}

/** The MPGS hosted checkout page; [MpgsCheckoutWebViewClient] ends it when the return URL loads. */
@Composable
private fun MpgsCheckout(checkout: MpgsSession, onClose: () -> Unit, onPaid: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        SubHeader("Card payment", eyebrow = "ICT order", onBack = onClose)
        AndroidView(factory = { ctx ->
            WebView(ctx).apply {
                // The hosted checkout page needs JavaScript.
                settings.javaScriptEnabled = true
                webViewClient = MpgsCheckoutWebViewClient(checkout, onClose, onPaid)
                // factory runs once when the view is first created, so the page loads once while
                // it stays on screen.
                loadUrl(checkout.checkoutUrl)
            }
        }, modifier = Modifier.fillMaxSize())
    }
}

@Composable
private fun IctDialog(current: Double?, onDismiss: () -> Unit, onSave: (Double) -> Unit) {
    // Prefilled without decimals or grouping, so 2500.0 shows as "2500". The dialog is composed
    // only while open, so each opening reads the current amount afresh.
    val amount = remember { mutableStateOf(current?.let { "%.0f".format(it) } ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("ICT order amount", fontFamily = Poppins, fontWeight = FontWeight.Bold) },
        text = {
            Box {
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Amount (LKR)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
        },
        confirmButton = { TextButton({ amount.value.trim().toDoubleOrNull()?.let(onSave) }) { Text("Save") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        containerColor = Klc.card,
    )
}
