/*
 * Records the marketer's arrival at one route stop and then shows that stop's checklist. The
 * composable keeps all screen state in remembered MutableState holders and hands them to doArrive
 * and toggleItem, which write results back from coroutines launched in the composable's scope. On
 * entry a LaunchedEffect fetches the checklist, which overrides the initial status and arrival
 * time, and may then call doArrive once. doArrive gets a fix from freshFix and posts it, then
 * either fills in the checklist or raises the too-far dialog, whose buttons call doArrive again.
 * Checklist taps go through toggleItem, which flips the item locally before reconciling with the
 * server or queueing the change offline.
 */
package lk.cambridgecouncil.marketer.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.ApiException
import lk.cambridgecouncil.marketer.data.Checklist
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.tracking.TrackSyncWorker
import lk.cambridgecouncil.marketer.tracking.TrackingRepository

/**
 * Arrival + checklist for one route stop.
 *
 * [visitId] null = no checklist fetch and no arriving.
 *
 * [initialVisitStatus] / [initialArrivedAt] are only defaults — the checklist
 * fetch below overrides them with the server's answer.
 */
@Composable
fun ArrivalChecklistSheet(
    session: Session,
    visitId: String?,
    stopName: String,
    /** The stop's address, shown in the header. */
    address: String?,
    canRegister: Boolean,
    initialArrivedAt: String?,
    initialVisitStatus: String?,
    repo: TrackingRepository,
    onNavigate: () -> Unit,
    onStartRegistration: () -> Unit,
    /** Arrive by itself after the checklist fetch: once, and only while no
     *  arrival has been recorded. */
    autoArrive: Boolean = false,
    /** Closes the sheet. Labelled *Save visit* once the visit is VISITED,
     *  *Done* otherwise. */
    onDone: (() -> Unit)? = null,
) {
    // Read on every recomposition. A null token turns the fetch, arrival, toggle and Mark visited
    // actions into no-ops, since each one checks it before doing anything.
    val token = session.token
    val context = LocalContext.current
    // Coroutines started by doArrive, toggleItem and markVisited run in this scope, not in the
    // LaunchedEffect. They outlive a visitId restart and are cancelled only when the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Null means the checklist has not arrived yet. In the arrived branch a null value shows a
    // progress bar until the fetch or an arrive response fills it.
    val checklist = remember { mutableStateOf<Checklist?>(null) }
    // remember has no key, so later changes to initialArrivedAt do not reset this value. Null
    // selects the pre-arrival UI. doArrive sets the literal "now" as a non-null marker, not a real
    // timestamp.
    val arrivedAt = remember { mutableStateOf(initialArrivedAt) }
    // True while a doArrive coroutine runs. It disables the Arrived button and swaps its label.
    // doArrive's finally block always resets it.
    val arriveBusy = remember { mutableStateOf(false) }
    // A non-null value opens the "You appear to be away" dialog with this text. Dismissing the
    // dialog or pressing either of its buttons sets it back to null.
    val tooFarMsg = remember { mutableStateOf<String?>(null) }
    // Set only by a successful doArrive, so an arrival that came from initialArrivedAt or the
    // fetch shows no confirmation banner.
    val confirmMsg = remember { mutableStateOf<String?>(null) }
    // Shared by the fetch, arrival and toggle paths. doArrive clears it when it starts, but a
    // successful toggle leaves an earlier message in place.
    val sheetError = remember { mutableStateOf<String?>(null) }
    // Set after a toggle is queued offline, and cleared by the next toggle that reaches the
    // server.
    val offlineNote = remember { mutableStateOf(false) }
    val visitStatus = remember { mutableStateOf(initialVisitStatus) }
    // Remembered without a key, so auto-arrive is attempted at most once per composition, even if
    // visitId changes later.
    val autoArriveTried = remember { mutableStateOf(false) }

    // Keyed on visitId, so a new id cancels this run and fetches again. A change of token alone
    // does not restart it.
    LaunchedEffect(visitId) {
        // Returning here also skips auto-arrive, because doArrive would have nothing to post.
        if (token == null || visitId == null) return@LaunchedEffect
        try {
            // Any error from this call, other than cancellation, leaves checklist null and still
            // falls through to the auto-arrive check below.
            val cl = Api.getChecklist(token, visitId)
            checklist.value = cl
            // The server's arrivedAt wins when present. A null from the server keeps the local
            // value, so an arrival already known from initialArrivedAt is not erased.
            arrivedAt.value = cl.arrivedAt ?: arrivedAt.value
            // Replaced unconditionally, even with null, which the pill then shows as "—".
            visitStatus.value = cl.visitStatus
        } catch (e: CancellationException) {
            throw e   // a new visitId took over: no error and no auto-arrive for this one
        } catch (e: Exception) {
            // The fetch error is displayed, and auto-arrive may still run using the arrival value
            // seeded from initialArrivedAt.
            sheetError.value = e.message
        }

        // Auto-arrive: only once, and only if no arrival has been recorded yet.
        if (autoArrive && !autoArriveTried.value && arrivedAt.value == null) {
            // Set before the call, so a failed or off-site attempt is never retried automatically;
            // further attempts need the Arrived button or the dialog.
            autoArriveTried.value = true
            // doArrive launches in the remembered scope and returns at once, so this effect
            // finishes immediately. If visitId later changes, the pending arrival keeps running
            // and writes into the same state holders.
            doArrive(
                token = token,
                visitId = visitId,
                scope = scope,
                arriveBusy = arriveBusy,
                tooFarMsg = tooFarMsg,
                sheetError = sheetError,
                context = context,
                arrivedAt = arrivedAt,
                checklist = checklist,
                visitStatus = visitStatus,
                confirmMsg = confirmMsg,
                force = false,
            )
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 26.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the stop name all leftover width, which keeps the status pill
            // pushed to the right edge.
            Display(stopName, size = 20, modifier = Modifier.weight(1f))
            // Shows the raw status string; "—" stands in while the status is unknown.
            StatusPill(visitStatus.value ?: "—")
        }

        // The address this visit is at.
        address?.let {
            Row(
                Modifier.padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Klc.textSoft,
                )
                Text(
                    text = it,
                    color = Klc.textSoft,
                    fontSize = 12.5.sp,
                    fontFamily = Poppins,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Placed above both branches, so fetch, arrival and toggle errors appear whether or not
        // the marketer has arrived.
        sheetError.value?.let {
            Text(it, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins)
            Spacer(Modifier.height(8.dp))
        }

        // The sheet has two modes chosen by arrivedAt: an Arrived button with navigation before
        // arrival, and a banner, actions and checklist after it.
        if (arrivedAt.value == null) {
            // Disabled without a visitId, since doArrive would return without doing anything. It
            // is also disabled while a fix is in progress, to prevent concurrent arrive requests.
            GreenButton(
                text = if (arriveBusy.value) "Getting GPS fix…" else "Arrived",
                onClick = {
                    doArrive(
                        token = token,
                        visitId = visitId,
                        scope = scope,
                        arriveBusy = arriveBusy,
                        tooFarMsg = tooFarMsg,
                        sheetError = sheetError,
                        context = context,
                        arrivedAt = arrivedAt,
                        checklist = checklist,
                        visitStatus = visitStatus,
                        confirmMsg = confirmMsg,
                        force = false,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !arriveBusy.value && visitId != null,
                height = 54,
            ) {
                Icon(Icons.Filled.Check, null, modifier = Modifier.size(18.dp))
            }
            Text(
                text = "Tap when you are at the location — your GPS position is checked against the map pin.",
                modifier = Modifier.padding(top = 8.dp),
                color = Klc.textSoft,
                fontSize = 12.sp,
                fontFamily = Poppins,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                OutlineBtn("Navigate", onNavigate, Modifier.weight(1f), Klc.text) {
                    Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(16.dp))
                }
                // Registration is hidden only for a CANCELLED status. The same check is repeated
                // in the arrived branch.
                if (canRegister && visitStatus.value != "CANCELLED") {
                    DeepButton("Start registration", onStartRegistration, Modifier.weight(1f), height = 46)
                }
            }
        } else {
            // The banner shows the text doArrive chose from the verified flag and the distance.
            confirmMsg.value?.let {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(13.dp))
                        .background(Klc.successSoft)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    Box(
                        Modifier
                            .size(20.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .border(2.dp, Klc.success, RoundedCornerShape(999.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Check,
                            null,
                            modifier = Modifier.size(12.dp),
                            tint = Klc.success,
                        )
                    }
                    Text(
                        it,
                        color = Klc.success,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Poppins,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlineBtn("Navigate", onNavigate, Modifier.weight(1f), Klc.text) {
                    Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(16.dp))
                }
                if (canRegister && visitStatus.value != "CANCELLED") {
                    DeepButton("Start registration", onStartRegistration, Modifier.weight(1f), height = 46)
                }
            }
            Spacer(Modifier.height(16.dp))

            // ── Checklist ───────────────────────────────────────────────────────
            val cl = checklist.value
            // A null checklist after arrival occurs while the fetch is pending, after it failed,
            // or when the arrive response carried no checklist. The bar stays until one of them
            // supplies a value.
            if (cl == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Klc.orange, trackColor = Klc.track)
            } else if (cl.items.isEmpty()) {
                if (visitStatus.value != "VISITED") {
                    DeepButton(
                        text = "Mark visited",
                        onClick = {
                            if (token != null && visitId != null) {
                                // markVisited receives visitStatus and sheetError, so its outcome
                                // reaches the sheet through those holders.
                                scope.launch { markVisited(token, visitId, visitStatus, sheetError) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        height = 48,
                    )
                }
            } else {
                Kicker("Checklist", Modifier.padding(bottom = 10.dp))
                if (offlineNote.value) {
                    Text(
                        "Offline — changes saved on this phone and will sync automatically.",
                        color = Klc.textSoft,
                        fontSize = 11.5.sp,
                        fontFamily = Poppins,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Sorted on every recomposition, so the display order follows seq no matter
                    // what order the server or an optimistic copy returns.
                    cl.items.sortedBy { it.seq }.forEach { item ->
                        val on = item.checkedAt != null
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The direction comes from the item as rendered at tap time:
                                    // an unchecked item sends check = true, a checked one sends
                                    // false.
                                    toggleItem(
                                        token = token,
                                        visitId = visitId,
                                        scope = scope,
                                        checklist = checklist,
                                        repo = repo,
                                        context = context,
                                        visitStatus = visitStatus,
                                        offlineNote = offlineNote,
                                        sheetError = sheetError,
                                        itemId = item.id,
                                        check = item.checkedAt == null,
                                    )
                                }
                                .padding(vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Box(
                                Modifier
                                    .size(24.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (on) Klc.orange else Klc.card)
                                    .border(
                                        2.dp,
                                        if (on) Klc.orange else Color(0xFFD8D2C4),
                                        RoundedCornerShape(8.dp),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (on) Icon(Icons.Filled.Check, null, modifier = Modifier.size(15.dp), tint = Color.White)
                            }
                            Column(Modifier.weight(1f)) {
                                Text(
                                    item.label,
                                    color = if (on) Klc.text else Klc.ink3,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = Poppins,
                                )
                                // Required items get no extra label; only optional ones are
                                // marked.
                                if (!item.isRequired) {
                                    Text("Optional", color = Klc.textFaint, fontSize = 11.sp, fontFamily = Poppins)
                                }
                            }
                        }
                    }
                }

                // The status usually turns VISITED through a toggle response, so this pill can
                // appear right after the last tap.
                if (visitStatus.value == "VISITED") {
                    Spacer(Modifier.height(10.dp))
                    SolidPill("Visit complete ✓", Klc.success)
                }
            }
        }

        // Closes the sheet and returns to the caller.
        onDone?.let { done ->
            Spacer(Modifier.height(16.dp))
            // The label follows the current visit status, so it changes as soon as a toggle or
            // markVisited updates visitStatus.
            DeepButton(
                text = if (visitStatus.value == "VISITED") "Save visit" else "Done",
                onClick = done,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // "You appear to be away" — the marketer can re-take the reading or
    // proceed anyway, recorded as unverified.
    tooFarMsg.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { tooFarMsg.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        tooFarMsg.value = null
                        doArrive(
                            token = token,
                            visitId = visitId,
                            scope = scope,
                            arriveBusy = arriveBusy,
                            tooFarMsg = tooFarMsg,
                            sheetError = sheetError,
                            context = context,
                            arrivedAt = arrivedAt,
                            checklist = checklist,
                            visitStatus = visitStatus,
                            confirmMsg = confirmMsg,
                            force = false,
                        )
                    },
                ) { Text("Try again", color = Klc.text, fontFamily = Poppins) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        tooFarMsg.value = null
                        doArrive(
                            token = token,
                            visitId = visitId,
                            scope = scope,
                            arriveBusy = arriveBusy,
                            tooFarMsg = tooFarMsg,
                            sheetError = sheetError,
                            context = context,
                            arrivedAt = arrivedAt,
                            checklist = checklist,
                            visitStatus = visitStatus,
                            confirmMsg = confirmMsg,
                            force = true,
                        )
                    },
                ) { Text("Record anyway", color = Klc.text, fontFamily = Poppins) }
            },
            title = { Display("You appear to be away", size = 17) },
            text = { Text(msg, color = Klc.textSoft, fontSize = 13.sp, fontFamily = Poppins) },
            containerColor = Klc.card,
        )
    }
}

/** One fresh high-accuracy fix; null without location permission. */
@Suppress("MissingPermission")
private suspend fun freshFix(context: Context): Location? {
    // Either fine or coarse permission is enough to go on and request a high-accuracy current
    // location.
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!fine && !coarse) return null
    // suspendCoroutine bridges the Play services Task callbacks. It is not cancellable, so the
    // wait ends only when the Task reports success or failure.
    return suspendCoroutine { cont ->
        try {
            // The CancellationTokenSource is created inline and never cancelled, so the request
            // runs until the provider answers.
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        } catch (e: SecurityException) {
            // If permission is revoked between the check and the call, the request fails in the
            // same way as having no permission.
            cont.resume(null)
        }
    }
}

/** POST arrive with a fresh high-accuracy fix: on-site ⇒ checklist, off-site
 *  ⇒ "re-try or record anyway", no fix ⇒ error message. */
internal fun doArrive(
    token: String?,
    visitId: String?,
    scope: CoroutineScope,
    arriveBusy: MutableState<Boolean>,
    tooFarMsg: MutableState<String?>,
    sheetError: MutableState<String?>,
    context: Context,
    arrivedAt: MutableState<String?>,
    checklist: MutableState<Checklist?>,
    visitStatus: MutableState<String?>,
    confirmMsg: MutableState<String?>,
    force: Boolean,
) {
    // Returns silently without setting busy, so the UI state does not change.
    if (token == null || visitId == null) return
    // The busy flag is set and the dialog and error cleared before launching, so a retry starts
    // from a clean screen and the button locks at once.
    arriveBusy.value = true
    tooFarMsg.value = null
    sheetError.value = null
    scope.launch {
        try {
            val loc = freshFix(context)
            if (loc == null) {
                // Without a fix no request is sent, and arrivedAt stays null so the Arrived button
                // remains available.
                sheetError.value = "Could not get a GPS fix — check location permission and GPS."
            } else {
                // Accuracy is sent only when the Location reports one. force is true only from the
                // dialog's "Record anyway" button, which asks the server to record an off-site
                // arrival.
                val res = Api.arrive(
                    token, visitId,
                    loc.latitude, loc.longitude,
                    if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
                    force,
                )
                when {
                    // An off-site answer leaves arrivedAt unchanged and opens the dialog. The
                    // server's message is used if present, otherwise the fallback text.
                    !res.arrived -> tooFarMsg.value = res.message
                        ?: "You appear to be away from this location."

                    else -> {
                        // Any non-null value switches the sheet to the arrived branch. "now" is
                        // only a marker.
                        arrivedAt.value = "now"
                        // Replaced even when the response has no checklist, which leaves the
                        // progress bar showing.
                        checklist.value = res.checklist
                        // Keeps the previous status when the response lacks a checklist.
                        visitStatus.value = res.checklist?.visitStatus ?: visitStatus.value
                        // Example: verified with distanceM 12.6 gives "GPS confirmed — 13 m from
                        // location", because %.0f rounds to whole metres. Verified without a
                        // distance gives the plain confirmation, and an unverified arrival (such
                        // as one forced) gets the unverified note.
                        confirmMsg.value = when {
                            res.verified && res.distanceM != null ->
                                "GPS confirmed — %.0f m from location".format(res.distanceM)

                            res.verified -> "Arrival confirmed"
                            else -> "Recorded (unverified — HQ will see the distance)"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Location and API failures alike end up as a text message on the sheet.
            sheetError.value = e.message
        } finally {
            // Runs on every path, including errors, so the button is always released.
            arriveBusy.value = false
        }
    }
}

/** Optimistic check toggle: flip locally, then online → reconcile with the
 *  server's answer; offline → queue the op. */
private fun toggleItem(
    token: String?,
    visitId: String?,
    scope: CoroutineScope,
    checklist: MutableState<Checklist?>,
    repo: TrackingRepository,
    context: Context,
    visitStatus: MutableState<String?>,
    offlineNote: MutableState<Boolean>,
    sheetError: MutableState<String?>,
    itemId: String,
    check: Boolean,
) {
    // No-op without credentials; the checkbox does not flip.
    if (token == null || visitId == null) return
    // Also the rollback snapshot. With rapid taps, each toggle keeps its own snapshot, so a late
    // failure restores the list as it was before that tap and drops any flips made after it.
    val current = checklist.value ?: return
    // The optimistic copy marks the item with "now" or clears it, so the checkbox reacts before
    // the network answers.
    checklist.value = current.copy(
        items = current.items.map {
            if (it.id == itemId) it.copy(checkedAt = if (check) "now" else null) else it
        },
    )
    scope.launch {
        try {
            // The server's reply replaces the whole checklist, swapping the "now" marker for the
            // server's own values.
            val res = Api.setChecklistItem(token, visitId, itemId, check)
            checklist.value = res
            // The reply can move the visit to VISITED, which shows the completion pill and
            // relabels the Done button.
            visitStatus.value = res.visitStatus
            offlineNote.value = false
        } catch (e: ApiException) {
            checklist.value = current // rejected — undo the optimistic flip
            // The server's rejection text is shown while the checkbox reverts.
            sheetError.value = e.message
        } catch (e: IOException) {
            // Offline: keep the optimistic flip and queue the op for the sync worker.
            repo.queueCheckOp(visitId, itemId, check)
            // The enqueued worker picks up the queued ops once it runs.
            TrackSyncWorker.enqueue(context)
            offlineNote.value = true
        } catch (e: Exception) {
            // Any other failure is treated like a rejection: the flip is undone and the message
            // shown.
            checklist.value = current
            sheetError.value = e.message
        }
    }
}
