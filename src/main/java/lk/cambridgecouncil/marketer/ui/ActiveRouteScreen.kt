/*
 * Shows one route and drives its lifecycle. Every load goes through reload, which fetches the
 * detail from the server, stores it in shared state and tells TrackingRepository whether every
 * stop is visited; finish later reads that flag to pick its end reason. Start asks for location
 * access, marks the route started on the server and then starts the background recorder. Finish
 * stops the recorder, uploads its points and sends the finish, queuing both for TrackSyncWorker
 * when the network fails; cancel stops recording only after the server accepts it. Live distance
 * comes from TrackingStateHolder while it follows this route.
 */
package lk.cambridgecouncil.marketer.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.RouteDetail
import lk.cambridgecouncil.marketer.data.RouteStop
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.tracking.RouteTrackingService
import lk.cambridgecouncil.marketer.tracking.TrackSyncWorker
import lk.cambridgecouncil.marketer.tracking.TrackingRepository
import lk.cambridgecouncil.marketer.tracking.TrackingStateHolder

/**
 * One route: its stops, map and figures. Start records GPS in the background; each stop opens the
 * arrival + checklist sheet; Finish (fare, notes) and Cancel end it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveRouteScreen(session: Session, id: String, onBack: () -> Unit, onRegister: (String, String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = session.token
    // Remembered so recompositions, callbacks and the checklist sheet all share one repository for
    // this screen.
    val repo = remember { TrackingRepository(context) }
    val loading = remember { mutableStateOf(true) }
    // Null until the first load succeeds; a later failed reload keeps the previous detail on
    // screen and only sets error.
    val detail = remember { mutableStateOf<RouteDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null, or set to another route, when this route is not being recorded; see liveKm.
    val tracking by TrackingStateHolder.state.collectAsState()
    // A non-null stop opens its bottom sheet; clearing it closes the sheet.
    var openStop by remember { mutableStateOf<RouteStop?>(null) }
    var finishOpen by remember { mutableStateOf(false) }
    var cancelOpen by remember { mutableStateOf(false) }
    // True while start or finish runs, disabling the Start and Finish buttons.
    var busy by remember { mutableStateOf(false) }
    // Set only after a finish is queued on the phone; stays shown until the screen leaves
    // composition.
    var queuedNote by remember { mutableStateOf<String?>(null) }

    // Shared by every action below; without a token it does nothing.
    fun reloadNow() { if (token != null) reload(token, scope, id, repo, loading, detail, error) }
    // Runs on first composition and again whenever id changes.
    LaunchedEffect(id) { reloadNow() }

    // Start: the server marks the route in progress, then the phone records GPS for it.
    val startWithPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The server call comes first: if it throws, no recorder is started and the message goes
        // to error.
        if (token != null) scope.launch {
            busy = true
            try {
                Api.startRoute(token, id)
                RouteTrackingService.start(context, id)
                reloadNow()
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                busy = false
            }
        }
    }

    fun finish(fare: Double?, notes: String?) {
        if (token == null) return
        scope.launch {
            busy = true
            RouteTrackingService.stop(context)
            // The tracker's allVisited flag (kept by reload) names why the route ended.
            val reason = if (repo.activeRoute()?.takeIf { it.routeId == id }?.allVisited == true) "ALL_VISITED" else "MANUAL"
            // Every point goes up before the finish, so the server's km is complete. What can't be
            // sent now is queued with the finish for the sync worker.
            val sent = repo.flushBatches(token, id) &&
                runCatching { Api.finishRoute(token, id, fare, notes, reason) }.isSuccess
            // The && short-circuits: a failed flush skips finishRoute, and either failure queues
            // the finish with the same fare, notes and reason.
            if (!sent) {
                repo.queueFinish(id, fare, notes, reason)
                // The finish is queued before the worker is enqueued, so a run that starts at once
                // already finds it.
                TrackSyncWorker.enqueue(context)
                queuedNote = "Finish saved on this phone — it will sync automatically."
            }
            // Runs whether the finish was sent or queued, so local tracking ends on both paths.
            repo.endLocalTracking(id)
            busy = false
            reloadNow()
        }
    }

    fun cancel() {
        if (token == null) return
        scope.launch {
            // Cleared first so the check below sees only an error from this cancel.
            error.value = null
            cancelAndReload(token, id, scope, repo, loading, detail, error)
            // Recording stops only once the server took the cancel.
            if (error.value == null) {
                RouteTrackingService.stop(context)
                repo.endLocalTracking(id)
            }
        }
    }

    // Read once so the null check below smart-casts d for the rest of the layout.
    val d = detail.value
    // Live distance from the tracker when it follows this route, else the server's GPS distance.
    val liveKm = tracking?.takeIf { it.routeId == id }?.trackedKm ?: d?.gpsKm ?: 0.0
    // String?.equals treats null as unequal, so this is false until the detail loads.
    val inProgress = d?.status.equals("IN_PROGRESS", ignoreCase = true)

    // The whole screen scrolls as one column, map included.
    Column(Modifier.fillMaxSize().background(Klc.bg).verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        SubHeader(
            d?.areaName ?: "Route",
            d?.let { "${prettyDate(it.routeDate)} · ${modeLabel(it.travelMode)}".uppercase() } ?: "ROUTE",
            onBack,
        )
        Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Klc.orange, trackColor = Klc.track)
            error.value?.let { Text(it, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins) }
            queuedNote?.let { Text(it, color = Klc.textSoft, fontSize = 12.5.sp, fontFamily = Poppins) }
            // Without detail only the progress bar, error and queued note are shown.
            if (d == null) return@Column

            // First stop not yet visited, in list order, marked as the next pin; null once every
            // stop is visited.
            val next = d.stops.firstOrNull { it.visitStatus != "VISITED" }
            // Stops lacking either coordinate get no pin, which is why the !! below holds; a
            // radiusKm of 2.5 becomes a 2500 m circle.
            InteractiveRouteMap(
                stops = d.stops.filter { it.lat != null && it.lng != null }.map { s ->
                    StopPin(s.seq, s.lat!!, s.lng!!, if (s.visitStatus == "VISITED") "visited" else if (s == next) "next" else "planned")
                },
                start = null, current = null, trackedKm = liveKm, plannedKm = d.plannedKm,
                modifier = Modifier.fillMaxWidth().height(220.dp),
                road = d.polyline?.let { decodePolyline(it) },
                radiusCenter = if (d.centerLat != null && d.centerLng != null) d.centerLat to d.centerLng else null,
                radiusMeters = d.radiusKm?.let { it * 1000 },
            )

            AppCard(Modifier.fillMaxWidth(), padding = 14) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Kicker("STATUS")
                        StatusPill(d.status.replace("_", " "))
                    }
                    // One decimal place: 12.34 km shows as 12.3 km.
                    Figure("TRACKED", "%.1f km".format(liveKm), Modifier.weight(1f))
                    Figure("PLANNED", d.plannedKm?.let { "%.1f km".format(it) } ?: "—", Modifier.weight(1f))
                    // Visited over total, e.g. 3/5.
                    Figure("VISITED", "${d.stops.count { it.visitStatus == "VISITED" }}/${d.stops.size}", Modifier.weight(1f))
                }
                // Shown only once a fare exists, with " · notes" appended when notes are present.
                d.fareAmount?.let { Text("Fare LKR ${money(it)}" + (d.fareNotes?.let { n -> " · $n" } ?: ""), color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins, modifier = Modifier.padding(top = 8.dp)) }
                d.rejectionReason?.let { Text(it, color = Klc.danger, fontSize = 12.sp, fontFamily = Poppins, modifier = Modifier.padding(top = 8.dp)) }
            }

            // Uppercased so status case is ignored: IN_PROGRESS offers finish and cancel,
            // COMPLETED and CANCELLED offer nothing, and any other status offers start and cancel.
            when (d.status.uppercase()) {
                "IN_PROGRESS" -> {
                    DeepButton("Finish route", { finishOpen = true }, Modifier.fillMaxWidth(), enabled = !busy)
                    OutlineBtn("Cancel route", { cancelOpen = true }, Modifier.fillMaxWidth(), Klc.danger)
                }
                "COMPLETED", "CANCELLED" -> {}
                else -> {
                    DeepButton("Start route", {
                        // Both location permissions are requested; the launcher's callback above
                        // then starts the route.
                        startWithPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }, Modifier.fillMaxWidth(), enabled = !busy)
                    OutlineBtn("Cancel route", { cancelOpen = true }, Modifier.fillMaxWidth(), Klc.danger)
                }
            }

            Kicker("STOPS")
            d.stops.forEach { s ->
                // Arrival and the checklist open once the route is in progress.
                AppCard(Modifier.fillMaxWidth(), onClick = if (inProgress && s.visitId != null) ({ openStop = s }) else null, padding = 13) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Display("${s.seq}", size = 17, modifier = Modifier.width(28.dp), color = Klc.orange)
                        Column(Modifier.weight(1f)) {
                            CardText(s.stopName, 14, FontWeight.SemiBold)
                            // listOfNotNull drops a missing category or address and omits the
                            // checklist part when it has no items, e.g. School · Main Rd · 2/5
                            // checked.
                            Text(
                                listOfNotNull(
                                    s.category, s.address,
                                    s.checklistTotal.takeIf { it > 0 }?.let { "${s.checklistDone}/$it checked" },
                                ).joinToString(" · "),
                                color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins,
                            )
                        }
                        // A stop with no visit status shows as PLANNED; underscores become spaces.
                        StatusPill((s.visitStatus ?: "PLANNED").replace("_", " "))
                    }
                }
            }
        }
    }

    // Both dismissing and onDone reload, so arrival and checklist changes reach the stop card;
    // starting a registration passes empty strings for a missing phone or visit.
    openStop?.let { s ->
        ModalBottomSheet(onDismissRequest = { openStop = null; reloadNow() }, containerColor = Klc.bg) {
            ArrivalChecklistSheet(
                session = session,
                visitId = s.visitId,
                stopName = s.stopName,
                address = s.address,
                canRegister = s.registrationId == null,
                initialArrivedAt = s.arrivedAt,
                initialVisitStatus = s.visitStatus,
                repo = repo,
                onNavigate = { openInMaps(context, s) },
                onStartRegistration = { openStop = null; onRegister(s.stopName, s.contactPhone ?: "", s.visitId ?: "") },
                onDone = { openStop = null; reloadNow() },
            )
        }
    }

    // fare and notes are remembered inside this branch, so they start empty each time the dialog
    // opens; a blank or unreadable fare such as 1,500 becomes null, as do blank notes.
    if (finishOpen) {
        var fare by remember { mutableStateOf("") }
        var notes by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { finishOpen = false },
            confirmButton = {
                TextButton({ finishOpen = false; finish(fare.toDoubleOrNull(), notes.ifBlank { null }) }) {
                    Text("End route", color = Klc.primary, fontFamily = Poppins)
                }
            },
            dismissButton = { TextButton({ finishOpen = false }) { Text("Back", color = Klc.text, fontFamily = Poppins) } },
            title = { Display("End the route", size = 17) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        fare, { fare = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Fare (LKR)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
                }
            },
            containerColor = Klc.card,
        )
    }

    // Confirming runs cancel(); Keep and dismissing only close the dialog.
    if (cancelOpen) {
        AlertDialog(
            onDismissRequest = { cancelOpen = false },
            confirmButton = { TextButton({ cancelOpen = false; cancel() }) { Text("Yes, cancel", color = Klc.danger, fontFamily = Poppins) } },
            dismissButton = { TextButton({ cancelOpen = false }) { Text("Keep", color = Klc.text, fontFamily = Poppins) } },
            title = { Display("Cancel this route?", size = 17) },
            containerColor = Klc.card,
        )
    }
}

/**
 * A labelled value column used for the three route figures.
 */
@Composable
private fun Figure(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Kicker(label)
        Display(value, size = 16)
    }
}

/** The stop in the maps app: at its pin when it has coordinates, else searched by address or name. */
private fun openInMaps(context: Context, s: RouteStop) {
    // With coordinates the pin is labelled by the encoded name, e.g.
    // geo:6.9,79.8?q=6.9,79.8(Name); otherwise geo:0,0 with a query asks the maps app to search.
    val uri = if (s.lat != null && s.lng != null) "geo:${s.lat},${s.lng}?q=${s.lat},${s.lng}(${Uri.encode(s.stopName)})"
    else "geo:0,0?q=${Uri.encode(s.address ?: s.stopName)}"
    // runCatching swallows the failure when no app handles the intent, so the tap then does
    // nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
}

/**
 * Loads the route into [detail] on [scope] (with [loading] shown meanwhile, a failure in [error])
 * and tells the tracker whether every stop is visited.
 */
internal fun reload(
    token: String,
    scope: CoroutineScope,
    routeId: String,
    repo: TrackingRepository,
    loading: MutableState<Boolean>,
    detail: MutableState<RouteDetail?>,
    error: MutableState<String?>,
) {
    // Launched on the given scope; with this screen's remembered scope, leaving the screen cancels
    // a load in flight.
    scope.launch {
        loading.value = true
        error.value = null
        try {
            val d = Api.routeDetail(token, routeId)
            detail.value = d
            // An empty stop list counts as not all visited; 3 of 3 VISITED sets true, 2 of 3 sets
            // false.
            repo.setAllVisited(routeId, d.stops.isNotEmpty() && d.stops.all { it.visitStatus == "VISITED" })
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // The finally block clears loading on success and failure alike.
            loading.value = false
        }
    }
}
